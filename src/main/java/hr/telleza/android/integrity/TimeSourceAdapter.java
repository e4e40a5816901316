package hr.telleza.android.integrity;

/**
 * Gives PackageVerifier the current time from the clock the OCRA time steps use.
 */
public final class TimeSourceAdapter {

    private final OcraTimeSupport clock;

    public TimeSourceAdapter(OcraTimeSupport clock) {
        this.clock = clock;
    }

    public long currentTimeMillis() {
        return clock.currentTimeMillis();
    }
}
