/*
 * Provides the passphrase, salt and IV that the SecureChannel base asks for, each taken from a
 * static SecureBuffer assembled by a SecureBufferBuilder chain when the class loads. The
 * passphrase is returned as characters. The salt and IV are stored as Base64 text and decoded to
 * fresh byte arrays per call, with the intermediate characters passed to SecureBuffer.clearChars
 * in a finally block.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class LocalPasswordKeyProvider extends SecureChannel {

    /**
     * The chain runs once, in the static initializer, the first time the class is used.
     */
    private static final SecureBuffer passphrase = SecureBufferBuilder.create()
            .stepg().stepq().stepaj().stepp().stepD().stepy().stepan().steph().stepm().stepo().stepf().stepV()
            .stepq().stepy().stepao().stepH().stepr().stepB().stepp().stepM().stepan().stepH().stept().stepan().stepu()
            .stepai().stepA().stepaa().stepae().stepA().stepy().stepD().stepac().stepn().stepQ().stepl().stepr()
            .stepH().stepA().stepS().stepab().stepL().stepi().stepU().stepY().stepan().stepag().stepd().stepU().stepZ()
            .stepB().stepah().stepp().stepam().stepC().stepG().stepi().stepL().stepaq().stepA().stepD().stepC()
            .stepl().stepad().stepw().stepi().stepL().stepy().stepan().stepH().stepd().stepz().stepal().stepF().stepA()
            .stepw().stepaj().stepv().stepH().stepy().stepan().stepQ().stepO().stepak().stepB().stept().stepW().stepW()
            .generateOrNull();

    /**
     * Base64 text; decoded to bytes only when getSalt is called.
     */
    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepaa().stepab().stepD().stepC().stepj().stepy().stepw().stepy().stept().stepA().stepan().stepad()
            .stepab().stepr().stepF().stepz().stepB().stepy().stepA().stepH().stepB().stepm().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepe().stepE().stepaj().stepN().stepD().stepan().stepT().stepr().stepR().stepV().stepC().stepap()
            .stepi().stepA().stepH().stepz().stepac().stepy().stepab().stepB().stept().stepu().stepW().stepW()
            .generateOrNull();

    /**
     * Nothing happens here beyond the implicit SecureChannel constructor, which is the only
     * possible source of the declared TokenException.
     */
    public LocalPasswordKeyProvider() throws TokenException {
    }

    @Override
    public final char[] getPassword() throws TokenException {
        // The array from getChars is returned unchanged, and nothing here clears it.
        return passphrase.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        // Initialised to null so clearChars gets null, not an unassigned variable, if getChars
        // throws.
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            // Base64.DEFAULT skips line breaks; invalid text throws IllegalArgumentException,
            // after which the finally block still clears the buffer.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            // Clears the temporary characters on every exit path; the returned byte array is
            // separate from them.
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    public final byte[] getIv() throws TokenException {
        char[] buffer = null;

        try {
            buffer = ivSource.getChars();
            // Same decode-and-clear sequence as getSalt, on the IV text.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        // Only calls the superclass finalize.
        super.finalize();
    }
}
