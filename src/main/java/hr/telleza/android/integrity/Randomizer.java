package hr.telleza.android.integrity;

/**
 * A source of random data built over a SecureRandom (BiometricAuthenticator.createRandomizer).
 */
public interface Randomizer {
}
