package hr.telleza.android.integrity;

/**
 * Returns the 0xF00 bits of a status when any of them is set
 * and the masked value of the wrapped signal is zero.
 */
public final class MaskedCheck implements MaskProvider {

    private final IntegritySignal source;

    public MaskedCheck(IntegritySignal source) {
        this.source = source;
    }

    /**
     * Example: status 0x1A05 gives 0xA00, returned only when the masked signal is 0. Because of
     * short-circuit &&, the signal is not evaluated at all when no 0xF00 bit is set.
     */
    @Override
    public int applyMask(int curStatus) {
        ClockWindow320 clock = new ClockWindow320();
        return (curStatus & 0xF00) > 0
                && clock.windowMask(currentTime()) == 0
                ? curStatus & 0xF00
                : 0;
    }

    @Override
    public long currentTime() {
        return source.currentTime();
    }
}
