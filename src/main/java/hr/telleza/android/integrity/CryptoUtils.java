package hr.telleza.android.integrity;

/**
 * The plain cipher: encrypt and decrypt return a copy of the data, so a ProtectedValue read through it yields its
 * own bytes.
 */
public final class CryptoUtils implements TokenCipher {

    private static final CryptoUtils PLAIN = new CryptoUtils();

    public static TokenCipher plainCipher() { return PLAIN; }

    @Override
    public byte[] encrypt(byte[] data, byte[] xorMask) {
        return data.clone();
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] xorMask) {
        return data.clone();
    }

    @Override
    public int blockSize() {
        return 0;
    }

    @Override
    public void close() {
    }
}
