package hr.telleza.android.integrity;

import java.security.SecureRandom;

public final class DefaultRandomizer implements Randomizer {
    private final SecureRandom random;

    public DefaultRandomizer(SecureRandom random) {
        this.random = random;
    }
}
