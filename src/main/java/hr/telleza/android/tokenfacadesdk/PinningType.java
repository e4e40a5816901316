/*
 * Pinning modes; createPinningStrategy maps NONE to no pinning.
 */
package hr.telleza.android.tokenfacadesdk;

public enum PinningType {
    CERTIFICATE,
    PUBLIC_KEY,
    NONE;

    public static PinningType[] cloneValues() {
        return values().clone();
    }
}
