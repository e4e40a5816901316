/*
 * Each generate call fills a fresh 16-byte array from the SecureRandom passed in, so returned
 * buffers are never shared.
 */
package hr.telleza.android.integrity;

import java.security.SecureRandom;

public final class DefaultRandomizer implements Randomizer {
    private static final int DEFAULT_LENGTH = 16;

    private final SecureRandom random;

    public DefaultRandomizer(SecureRandom random) {
        this.random = random;
    }

    @Override
    public byte[] generate() {
        byte[] bytes = new byte[DEFAULT_LENGTH];
        random.nextBytes(bytes);
        return bytes;
    }
}
