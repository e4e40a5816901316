/*
 * Supplies a password, salt and IV to the SecureChannel base from a single caller key. The
 * password is the caller key followed by an embedded passphrase. The salt and IV are embedded
 * Base64 constants decoded on each call, so here the salt is fixed rather than derived. The
 * constructor builds the password buffer before initCiphers, and finalize wipes it.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class DerivedKeyProvider extends SecureChannel {
    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepZ().stepV().stepH().stepag().stepg().stepah().stepA().stepB().stepai().stepao().stepw().stepI()
            .stepr().stepad().stepL().stepd().stepac().stepi().stepaa().stepx().stepC().stepap().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepg().stepV().stepaq().stepp().stepo().stepv().stepai().stepL().stepI().stepH().stepal().stepH()
            .stepac().stepG().stepaa().stepZ().stepR().stepaa().stepl().stepK().stepv().stepV().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer passphrase = SecureBufferBuilder.create()
            .stepM().steph().stepE().stepad().stepG().stepo().stepz().stepF().stepQ().stepK().stepz().stepap()
            .stepA().stepV().stepe().stepan().steph().stepc().stepap().stepak().stepD().stepaj().stepg().stepv().stepi()
            .stepab().stepl().stepz().stepH().stepag().stepk().stepd().stepac().stepam().stepl().stepc().stepo()
            .stepZ().stepae().stepY().stepn().stepV().stepu().stepai().stepK().stepe().stepx().stepf().stepL().stepL()
            .stepL().stepR().stepai().stepap().stepan().stepao().stepJ().stepad().stepy().stepM().stepq().steph()
            .steph().stepf().stepU().stepf().stepe().stepq().stepH().stepJ().stepaq().steps().stepab().stepv().stepk()
            .stepat().stepG().stepR().stepT().stepj().stepE().stepaq().stepg().stepV().stepk().stepg().stepW().stepW()
            .generateOrNull();

    /**
     * Starts empty; the constructor appends to it, and finalize clears it and sets it to null.
     */
    private SecureBuffer combinedBuffer = new SecureBuffer();

    public DerivedKeyProvider(final SecureBuffer keyBuffer,
                              final boolean requiresAuth) throws TokenException {
        super(false, true);
        // The order is caller key first, then passphrase. Reversing it would change the chars
        // getPassword returns.
        combinedBuffer = combinedBuffer.concat(keyBuffer, true);
        combinedBuffer = combinedBuffer.concat(passphrase, true);
        // Called only after combinedBuffer is filled, since getPassword reads it.
        initCiphers();
    }

    @Override
    public final char[] getPassword() throws TokenException {
        return combinedBuffer.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            // The decoded Base64 bytes are returned directly as the salt. A malformed source
            // throws IllegalArgumentException, which is not wrapped in TokenException.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // Clears the temporary char copy on both success and failure.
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
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        // Wipes the password buffer after the base finalizer, and the null check guards against a
        // buffer that is already gone.
        if (combinedBuffer != null) {
            combinedBuffer.clear();
            combinedBuffer = null;
        }
    }
}
