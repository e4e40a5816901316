/*
 * Supplies a password, salt and IV to the SecureChannel base for a channel keyed by two caller
 * buffers. The password is the caller's key followed by an embedded passphrase. The salt is not a
 * stored constant: it is computed by deriveKey from the secondary key and a decoded embedded salt.
 * The IV is a decoded embedded constant. The constructor fills both instance fields before calling
 * initCiphers, and finalize wipes the combined password buffer.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class CombinedKeyProvider extends SecureChannel {

    /**
     * The embedded salt and IV sources hold Base64 text. Each getter copies the chars out, decodes
     * them and then wipes the copy.
     */
    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepn().stepR().stepab().stepam().stepH().stepx().stepZ().stepw().stepu().stepk().stepH().stepam()
            .stepad().stepf().stepan().stepw().stepo().stepw().stepF().stepA().stepG().stepF().stepW().stepW()
            .generateOrNull();


    private static final SecureBuffer passphrase = SecureBufferBuilder.create()
            .stepan().stepe().stepab().stepD().stepD().stepf().stepB().stepH().stepM().stepae().stepae().stepal()
            .stepY().stepr().stepH().stepY().stepag().stepl().stepx().stepF().stepl().stepZ().stepz().stepe().stepg()
            .stepaj().stepam().stepo().stepZ().stepL().stepao().stepY().stepag().stepI().stepG().stepat().stepU()
            .stepE().stepo().stepam().stepM().stepH().stepV().stepO().stepi().stepV().stepx().stepC().stepG().stepJ()
            .stepv().stepp().stepH().stepap().stepaq().stepG().stepo().steps().stepap().stepJ().stepg().stepL()
            .stepg().stepai().stepn().stepZ().stepH().stepu().stepR().stepz().stepi().stepan().stepB().stepI().stepz()
            .stepe().steps().stepr().stepH().stepn().stepaj().stepq().stepao().stepd().stepE().stepi().stepW().stepW()
            .generateOrNull();
    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepah().stepR().stepH().stepz().stepk().stepE().stepan().stepD().stept().stepg().stepH().stepS()
            .stepY().stepao().stepaj().stepF().stepY().stepF().stepp().stepaq().stepD().stepv().stepW().stepW()
            .generateOrNull();

    private SecureBuffer secondaryBuffer;
    private SecureBuffer keyBuffer = new SecureBuffer();

    public CombinedKeyProvider(final SecureBuffer secondaryKeyBuffer,
                               final SecureBuffer keyBuffer) throws TokenException {
        // The public entry point always goes through the private constructor with the flag set to
        // true.
        this(secondaryKeyBuffer, keyBuffer, true);
    }

    private CombinedKeyProvider(final SecureBuffer secondaryKeyBuffer,
                                final SecureBuffer keyBuffer,
                                boolean hardwareDerive) throws TokenException {
        super(false, true);
        // Starting from an empty buffer leaves the field holding the caller key followed by the
        // passphrase, in that order; each concat result is assigned back to the field.
        this.keyBuffer = this.keyBuffer.concat(keyBuffer, true);
        this.keyBuffer = this.keyBuffer.concat(passphrase, true);
        secondaryBuffer = secondaryKeyBuffer;
        // Runs last, after keyBuffer and secondaryBuffer are set, because getPassword and getSalt
        // read those fields.
        initCiphers();
    }

    @Override
    public final char[] getPassword() throws TokenException {
        return keyBuffer.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            byte[] decodedSalt = Base64.decode(new String(buffer), Base64.DEFAULT);
            // The decoded salt is passed as deriveKey's salt over the secondary key's chars, with
            // its length as the third argument. The derived key's encoded bytes become the salt
            // the base class receives.
            return deriveKey(secondaryBuffer.getChars(), decodedSalt, decodedSalt.length)
                    .getEncoded();

        } catch (Exception e) {
            // Any failure, including a Base64 error or a null secondary buffer, surfaces as
            // TokenException code -1 with the cause attached.
            throw new TokenException(-1, e);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    public final byte[] getIv() throws TokenException {
        char[] buffer = null;

        try {
            buffer = ivSource.getChars();
            // There is no catch here, so a malformed Base64 source throws IllegalArgumentException
            // unwrapped, unlike getSalt.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        // Wipes the combined password once the base finalizer has run, then drops the reference so
        // the cleared buffer is not reused.
        if (keyBuffer != null) {
            keyBuffer.clear();
            keyBuffer = null;
        }
    }
}
