/*
 * Supplies random passwords, salts and IVs, all drawn from the secureRandom inherited from
 * SecureChannel.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class SecureRandomGenerator extends SecureChannel {
    public SecureRandomGenerator() throws TokenException {
        super();
    }

    @Override
    public char[] getPassword() throws TokenException {
        byte[] randomBytes = new byte[256];
        try {
            secureRandom.nextBytes(randomBytes);
            // 256 bytes encode to 344 Base64 characters, and the DEFAULT flag also adds line
            // breaks. Any failure yields null instead of an exception.
            return Base64.encodeToString(randomBytes, Base64.DEFAULT).toCharArray();
        } catch (Exception ex) {
            return null;
        } finally {
            // The raw bytes go to ProtectedValue.clear on both the success and the failure path.
            ProtectedValue.clear(randomBytes);
        }
    }

    @Override
    public byte[] getSalt() {
        // generateSeed draws seed material rather than nextBytes output, giving 16 new bytes per
        // call.
        return secureRandom.generateSeed(16);
    }

    @Override
    public byte[] getIv() {
        byte[] iv = new byte[16];
        // Each call fills a new 16-byte array, so no two callers share an IV array.
        secureRandom.nextBytes(iv);
        return iv;
    }
}
