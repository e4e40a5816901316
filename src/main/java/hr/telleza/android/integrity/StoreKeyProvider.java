/*
 * Supplies SecureChannel with a fixed passphrase, salt and IV. initCiphers runs inside the
 * constructor, so these getters must work before construction finishes. They read only static
 * fields, which are set when the class loads.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class StoreKeyProvider extends SecureChannel {

    /**
     * Stored as a SecureBuffer and handed out as a char array on every getPassword call.
     */
    private static final SecureBuffer passphrase  = SecureBufferBuilder.create()
            .stepq().stepO().stepv().stepn().stepae().stepai().stepV().stepA().stepp().stepo().stepan().stepah()
            .stepY().stepp().stepat().stepw().stepD().stepaa().stepy().stepR().stepe().stepA().stepN().steps().stepal()
            .stepaj().stepG().stepx().stepF().stepag().stepi().stepg().stepan().stepae().stepM().stepam().stepm()
            .stepj().stepv().stept().stepap().stepG().stepp().stepC().stepag().stepab().steps().steph().stepY().stepH()
            .stepe().stepw().stepi().stepK().steps().stepI().stepu().stepG().stepy().stepK().stepK().stepq().stepap()
            .stepe().stepz().stepY().stepD().stepu().stepJ().steph().stepag().stepv().stepaa().stepv().stepq().steps()
            .stepy().stepG().stepC().stepf().stepT().steps().stepal().stepw().stepM().stepV().stepW().stepW()
            .generateOrNull();

    /**
     * The salt is held as Base64 text and decoded on each getSalt call. ivSource below is stored
     * and decoded the same way by getIv.
     */
    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepH().stepQ().stepT().stepM().stepf().stepA().stepn().stepB().steph().stepv().stepy().stept()
            .stepU().stepc().stepak().stepT().stepao().stepN().stepz().stepam().stepat().stepg().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepf().stepT().steps().stepv().stepu().stepl().stepr().stepi().steps().stepU().stepL().stepan()
            .stepac().stepak().stepah().stepO().stepaj().steps().stepE().stepy().stepao().stepg().stepW().stepW()
            .generateOrNull();

    public StoreKeyProvider() throws TokenException {
        super(false, true);
        initCiphers();
    }

    @Override
    public final char[] getPassword() throws TokenException {
        return passphrase.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // The char array taken from saltSource is wiped whether or not decoding succeeds. The
            // decoded bytes go to the caller.
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    public final byte[] getIv() throws TokenException {
        char[] buffer = null;

        try {
            buffer = ivSource.getChars();
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // Wipes the IV chars the same way on success and on failure; the returned bytes belong
            // to the caller.
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }
}
