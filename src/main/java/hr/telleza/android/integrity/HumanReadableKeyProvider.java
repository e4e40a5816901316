/*
 * Supplies a fixed passphrase, salt and IV to the SecureChannel base through its three overrides.
 * All three are built once, when the class loads, from SecureBufferBuilder step chains. The salt
 * and IV are held as Base64 text and decoded to new byte arrays on every call.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class HumanReadableKeyProvider extends SecureChannel {

    /**
     * Static, so the whole chain runs a single time, when the class is first loaded, before any
     * instance exists.
     */
    private static final SecureBuffer passphrase = SecureBufferBuilder.create()
            .stepah().stepan().stepr().stepH().stepW().stepao().stepd().stepr().stepn().stepU().stepag().stept()
            .stepH().stepO().stepy().stepy().stepi().stepu().stepao().stepc().stepW().steph().stepC().stepm().stepaj()
            .stepw().stepF().stept().steph().stepD().stepN().stepm().stepB().stepan().stepH().stepj().stepe().stept()
            .stepae().stepM().stepal().stepD().stepg().stepv().steph().stepH().stepaj().stepR().stepy().stepw().stepI()
            .stepab().stepK().stepA().stepH().stepl().stepy().stepH().stepy().stepy().stepY().stepJ().stepo().stepan()
            .stepao().stepf().stepm().stept().steps().stepy().stepC().stepI().stepR().stepaq().stepR().steph().stepr()
            .steph().stepf().stepat().stepan().stepR().stepy().stepH().stepC().stepm().stepW().stepW()
            .generateOrNull();

    /**
     * Held as Base64 characters; getSalt turns them into bytes.
     */
    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepR().stepan().stepy().stepH().stepA().stepT().stepJ().stepr().stepY().stepm().stepJ().stepZ()
            .stepy().stepK().stepY().stepJ().stepc().stepZ().stepi().stepB().stepJ().stepG().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepo().stepT().stepR().stepr().stepY().stepV().stepy().stepJ().stepH().stepZ().stepJ().stepw()
            .stepao().stepH().stepad().stepZ().stepN().stepJ().stepy().stepZ().stepH().stepI().stepW().stepW()
            .generateOrNull();

    /**
     * The body is empty, so any TokenException can only come from the implicit SecureChannel
     * constructor.
     */
    public HumanReadableKeyProvider() throws TokenException {
    }

    @Override
    public final char[] getPassword() throws TokenException {
        // Returns the array from getChars as it is; unlike getSalt and getIv, nothing here clears
        // it afterwards.
        return passphrase.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        // Starts as null so the finally block still works when getChars throws before assigning.
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            // With Base64.DEFAULT, line breaks are tolerated; text that is not valid Base64 throws
            // IllegalArgumentException.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // Runs whether decoding returns or throws, so the temporary chars reach clearChars on
            // both paths; the returned bytes are a separate array.
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    public final byte[] getIv() throws TokenException {
        char[] buffer = null;

        try {
            // Same decode-then-clear pattern as getSalt, applied to the IV text.
            buffer = ivSource.getChars();
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        // Only delegates to the superclass finalize.
        super.finalize();
    }
}
