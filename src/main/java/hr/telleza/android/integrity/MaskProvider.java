package hr.telleza.android.integrity;

/**
 * A probe over one RASP nibble: returns the configured bits of its nibble when its signal reports
 * tampering, otherwise 0.
 */
public interface MaskProvider extends IntegritySignal {

    int applyMask(int config);

}
