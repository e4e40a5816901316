/*
 * Prepares a device that grants the fingerprint permission, has a secure keyguard, detected
 * fingerprint hardware and one enrolled fingerprint. It then checks that isBiometricsAvailable
 * still ends in a TokenException with code -123 instead of returning an answer.
 */
package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class TokenFacadeBiometricsTest {
    @Test
    public void isBiometricsAvailableStopsAtTheHiddenKeystoreType() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, secure lock screen, sensor hardware and an enrolled fingerprint are all set,
        // so none of these device conditions is what stops the call.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The facade is initialized with this application before the call under test.
        TokenFacade.initialize(app);
        // The device is ready, but BiometricAuthenticator first opens the keystore named by
        // TokenConstants.KEYSTORE_PROVIDER, a hidden value that is empty here: -123.
        assertEquals(-123, assertThrows(TokenException.class, TokenFacade::isBiometricsAvailable).getCode());
    }
}
