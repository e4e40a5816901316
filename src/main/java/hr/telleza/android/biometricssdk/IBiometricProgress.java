/*
 * Declares a listener interface with a single no-argument callback, onFingerAuthenticated.
 */
package hr.telleza.android.biometricssdk;

public interface IBiometricProgress {
    void onFingerAuthenticated();
}
