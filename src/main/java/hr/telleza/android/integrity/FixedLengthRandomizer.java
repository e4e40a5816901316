/*
 * Returns a new array of the fixed length on each generate call, filled from the given
 * SecureRandom.
 */
package hr.telleza.android.integrity;

import java.security.SecureRandom;

public final class FixedLengthRandomizer implements Randomizer {
    private final SecureRandom random;
    private final int length;

    public FixedLengthRandomizer(SecureRandom random, int length) {
        this.random = random;
        this.length = length;
    }

    @Override
    public byte[] generate() {
        // A length of 0 gives an empty array; a negative one throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
