/*
 * Keeps the root bits of the configuration (mask 0xF000) only when some are set and the clock
 * source's timestamp makes ClockWindow420.windowMask return 0x0000, the value its nextTimestamp
 * produces; otherwise returns 0.
 */
package hr.telleza.android.integrity;

public final class RootProbe implements MaskProvider {

    private final IntegritySignal clockSource;

    public RootProbe(IntegritySignal clockSource) {
        this.clockSource = clockSource;
    }

    @Override
    public final int applyMask(int config) {
        ClockWindow420 clock = new ClockWindow420();
        return (0x000000000000F000 & config) > 0
                && clock.windowMask(this.currentTime()) == 0x0000
                ? 0x000000000000F000 & config : 0;
    }

    @Override
    public final long currentTime() {
        return clockSource.currentTime();
    }

}
