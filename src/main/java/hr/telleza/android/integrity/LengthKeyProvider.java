/*
 * Gives the SecureChannel base its passphrase, salt and IV from three static SecureBuffers built
 * once when the class loads. getPassword hands out the passphrase characters directly. getSalt and
 * getIv decode their Base64 text into new byte arrays on each call and clear the temporary
 * characters afterwards.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class LengthKeyProvider extends SecureChannel {

    /**
     * Built in the static initializer, so the chain runs once per class load and the instances
     * share the result.
     */
    private static final SecureBuffer passphrase  = SecureBufferBuilder.create()
            .stepm().stepat().stepo().stepU().stepd().stepo().stepi().stepq().stept().stepg().stepq().stepj()
            .stepv().stepD().stepu().stepM().stepan().stepy().stepC().stepF().stepj().stepn().stepD().stepam().stepL().stepA()
            .stepH().stepaj().stepZ().stepp().stepad().stepac().stepD().stepam().stepu().stepZ().stepR().stepv()
            .stepan().stepQ().stepy().stepD().stepz().stepac().stepat().stepal().steph().stepS().stepao().stepaq()
            .stepi().stepJ().stepag().stepr().stepH().stepL().stept().stepak().stept().stepy().stepac().stepy()
            .stepT().stepV().stepp().stepy().stepah().stepZ().stepN().stept().stepk().stepB().stepo().steph().stepu().stepn()
            .stepz().stepai().stepy().stepH().stepD().stepC().stepf().stepy().stepan().stepm().stepW().stepW()
            .generateOrNull();

    /**
     * Held as Base64 text, not raw bytes; getSalt decodes it on each call.
     */
    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepm().stepk().stept().stepH().stepc().stepf().stepi().stepH().stepan().stepR().stepab().steph()
            .stepw().stepao().stepu().stepo().stepy().stept().stepE().stepn().stepp().stepam().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .steph().stepaj().stepad().stepag().stepj().stepat().stepaj().stepz().stept().stepu().stepy().stepH()
            .stepy().stepq().stept().stepad().stepD().stepan().stepl().stepap().stepp().stepap().stepW().stepW()
            .generateOrNull();

    /**
     * Empty body: any TokenException here comes from the implicit super() call to SecureChannel.
     */
    public LengthKeyProvider() throws TokenException {
    }

    @Override
    public final char[] getPassword() throws TokenException {
        // The characters go straight to the caller; this method does not clear them.
        return passphrase.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        // Null until getChars returns, so the finally block copes with a throw from getChars.
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            // Base64.DEFAULT tolerates line breaks; malformed input throws
            // IllegalArgumentException, and the finally block still runs.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // Runs on both the return path and the throw path; the decoded byte array does not
            // share storage with the char buffer.
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    public final byte[] getIv() throws TokenException {
        char[] buffer = null;

        try {
            buffer = ivSource.getChars();
            // Same as getSalt, applied to the IV text.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        // Adds nothing beyond the superclass finalize.
        super.finalize();
    }
}
