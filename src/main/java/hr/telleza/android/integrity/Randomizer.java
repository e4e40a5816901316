package hr.telleza.android.integrity;

/**
 * Random bytes over a SecureRandom, from BiometricAuthenticator.createRandomizer: the client nonce
 * of the DSKPP hello.
 */
public interface Randomizer {
    byte[] generate();
}
