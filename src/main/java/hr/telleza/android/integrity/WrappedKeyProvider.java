/*
 * Supplies a password, salt and IV to the SecureChannel base for a channel tied to a wrapped key.
 * The password is the embedded passphrase alone. The wrapped key enters through the salt, which
 * deriveKey computes from the wrapped key's chars and a decoded embedded salt. The IV is a decoded
 * embedded constant. The constructor stores the wrapped key before initCiphers runs.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBufferBuilder;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class WrappedKeyProvider extends SecureChannel {

    /**
     * Held by reference from the constructor and read on every getSalt call.
     */
    private SecureBuffer wrappedKeyBuffer;

    private static final SecureBuffer passphrase = SecureBufferBuilder.create()
            .stepi().stepag().stepO().stepU().stepJ().stepD().stepG().stepal().stepz().stepS().stepj().stepy()
            .stepZ().stepad().stepk().stepK().stepB().stepab().stepL().stepZ().stepai().stepw().stepan().stepm().stepaj()
            .stepw().stepS().stepZ().stepaj().stepap().stepan().stepab().stepao().stepag().stepA().stepe().stepM()
            .stepM().stepL().stepaq().stepj().stepai().stepl().stepO().stepC().stepF().stepq().stepv().stepaa()
            .stepx().stepD().stepK().stepA().stepd().stepY().stepY().stepg().stepB().stepF().stepi().stepq().steps()
            .stepv().stepy().stepg().stepae().stepae().stepai().stepI().stepac().stepp().stepH().stepC().stepL().stepu()
            .stepc().stepQ().stepm().steps().stepal().stepah().stepf().stepv().stepn().stepq().stepu().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer saltSource = SecureBufferBuilder.create()
            .stepo().stepI().stepab().stepl().stepc().stepd().stepr().stepae().stepal().stepd().stepn().stepv()
            .stepao().stepm().stepaj().stepQ().stepA().stepo().stepS().stepat().stepZ().stepu().stepW().stepW()
            .generateOrNull();

    private static final SecureBuffer ivSource = SecureBufferBuilder.create()
            .stepY().stepal().stepL().stepr().stepA().stepao().stepc().stepk().stepo().stepq().stepg().stepaq()
            .stepx().stepai().stepU().stepak().stepC().stepJ().stepac().stepJ().stepA().stepap().stepW().stepW()
            .generateOrNull();

    public WrappedKeyProvider(final SecureBuffer wrappedKey) throws TokenException {
        // Uses the single-argument base constructor, unlike the two-flag form used in the other
        // providers.
        super(false);
        wrappedKeyBuffer = wrappedKey;
        // Runs after wrappedKeyBuffer is assigned, since getSalt reads it.
        initCiphers();
    }

    @Override
    public final char[] getPassword() throws TokenException {
        // Returns the embedded passphrase by itself, without appending any caller key.
        return passphrase.getChars();
    }

    @Override
    public final byte[] getSalt() throws TokenException {
        char[] buffer = null;

        try {
            buffer = saltSource.getChars();
            byte[] decodedSalt = Base64.decode(new String(buffer), Base64.DEFAULT);
            // The derived key's encoded bytes become the salt, with the decoded salt's length
            // passed as deriveKey's third argument.
            return deriveKey(wrappedKeyBuffer.getChars(), decodedSalt, decodedSalt.length)
                    .getEncoded();

        } catch (Exception e) {
            // Base64, null-buffer and derivation failures all become TokenException code -1
            // carrying the cause.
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
            // A malformed Base64 source throws IllegalArgumentException here without being
            // wrapped.
            return Base64.decode(new String(buffer), Base64.DEFAULT);

        } finally {
            SecureBuffer.clearChars(buffer);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }
}
