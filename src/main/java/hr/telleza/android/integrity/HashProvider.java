package hr.telleza.android.integrity;

import java.security.NoSuchAlgorithmException;

/**
 * Hashes data with DigestUtil's algorithm; a missing algorithm is reported unchecked.
 */
public final class HashProvider {

    private static final HashProvider INSTANCE = new HashProvider();

    public static HashProvider getInstance() {
        return INSTANCE;
    }

    public byte[] hash(byte[] data) {
        try {
            return DigestUtil.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
