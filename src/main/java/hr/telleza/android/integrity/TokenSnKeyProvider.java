/*
 * Supplies SecureChannel with a fixed password, salt and IV. Each one is held in a SecureBuffer
 * that is built once, when the class loads. The password is returned as chars. The salt and IV are
 * held as Base64 text and decoded to new bytes on every call, and the temporary char copy is wiped
 * in a finally block, whether decoding succeeds or throws.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class TokenSnKeyProvider extends SecureChannel {
    /**
     * A single fixed builder chain produces this value. The order of the steps is part of the
     * value, so reordering or dropping a step changes the password.
     */
    private static final SecureBuffer passphrase = SecureBufferBuilder.create()
            .stepD().stepe().stepY().stepac().stepS().stepo().stepap().stepag().stept().stepam().stepe().stepaj()
            .stepl().stepad().stepag().stepo().stept().stepan().stepai().stepv().stepat().stepQ().stepai().stepam()
            .stepM().stepD().stepn().stepU().stepg().stepS().stepr().stepad().stepac().stepab().stepao().stepG()
            .stepaa().stepQ().stepn().stepQ().stepah().stepam().stepV().stepw().stepU().stepE().stepU().stepS().stepl()
            .stepan().stepZ().stepat().stepN().stepc().stepf().stepag().stepe().stepw().stepM().stepan().stepaj()
            .stepn().stepM().stepT().stepx().stepy().stepy().stepu().stepT().stepap().stepam().stepO().stepm().stepx()
            .stepN().stepl().stepai().stepaj().stepH().stepM().stepe().stepw().steph().stepak().steps().stepu()
            .stepW().stepW().generateOrNull();

    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepI().stepI().stepk().steph().stepz().stepO().stepH().stepc().stepD().stepU().stepY().stepg()
            .stepab().stepJ().stepag().stepL().stepN().stepC().stepv().stepq().stepA().stepg().stepW().stepW()
            .generateOrNull();

    /**
     * Same kind of chain as the salt. The text must stay valid Base64, because getIv decodes it.
     */
    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepU().stepM().stepG().stepx().stepN().stepR().stepm().stepz().stepp().stepj().stepn().stepq()
            .stepy().stepj().stepf().stepE().stepN().stepan().stepv().stepag().stepw().stepap().stepW().stepW()
            .generateOrNull();

    public TokenSnKeyProvider() throws TokenException {
    }

    @Override
    public final char[] getPassword() throws TokenException {
        // Returns the copy made by getChars, and the caller owns it.
        return passphrase.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        // It is declared before the try so the finally block can reach it, and it is still null if
        // getChars throws.
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // Clears the Base64 chars on both the return path and the exception path. The decoded
            // bytes belong to the caller.
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    public final byte[] getIv() throws TokenException {
        char[] buffer = null;

        try {
            buffer = ivSource.getChars();
            // Same path as getSalt, but with the IV text.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        // Only defers to the superclass finalizer.
        super.finalize();
    }
}
