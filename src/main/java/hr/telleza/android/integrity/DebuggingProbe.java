/*
 * Keeps the debugging bits of the configuration (mask 0xF) only when some are set and the clock
 * source's timestamp makes ClockWindow310.windowMask return 0x000f; the clock source is queried
 * only when such bits are set, and every other case returns 0.
 */
package hr.telleza.android.integrity;

public final class DebuggingProbe implements MaskProvider{

    private final IntegritySignal clockSource;

    public DebuggingProbe(IntegritySignal clockSource) {
        this.clockSource = clockSource;
    }

    @Override
    public final int applyMask(int config) {
        ClockWindow310 clock = new ClockWindow310();
        return (config & 0x000000000000000F) > 0
                && clock.windowMask(this.currentTime()) == 0x000f
                ? config & 0x000000000000000F : 0;
    }

    @Override
    public final long currentTime() {
        return this.clockSource.currentTime();
    }

}
