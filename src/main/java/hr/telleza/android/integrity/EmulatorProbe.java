/*
 * Keeps the emulator bits of the configuration (mask 0xF0) only when some are set and the clock
 * source's timestamp makes ClockWindow289.windowMask return 0x000f; otherwise applyMask returns 0.
 */
package hr.telleza.android.integrity;

public final class EmulatorProbe implements MaskProvider {

  private final IntegritySignal clockSource;

  public EmulatorProbe(IntegritySignal clockSource) {
    this.clockSource = clockSource;
  }

  @Override
  public final int applyMask(int config) {
    ClockWindow289 clock = new ClockWindow289();
    return (config & 0x00000000000000F0) > 0
        && clock.windowMask(this.currentTime()) == 0x000f
        ? config & 0x00000000000000F0 : 0;
  }

  @Override
  public final long currentTime() {
    return this.clockSource.currentTime();
  }

}
