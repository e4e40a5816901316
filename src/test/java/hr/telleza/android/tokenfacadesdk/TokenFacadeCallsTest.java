/*
 * Calls the static TokenFacade methods under Robolectric and records where each one stops. It
 * covers the version text, the screenshot flag on a window, and PIN strength rules for length and
 * for ascending, descending or repeated digits. It also covers the codes raised by token lookup,
 * licence checks, keystore access and token store creation. setUp initializes the facade and gives
 * the device an Android id, and tearDown clears the facade's static token store field after each
 * test.
 */
package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.PinConfiguration;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The static SDK calls, each run to where it ends here. */
@RunWith(RobolectricTestRunner.class)
public class TokenFacadeCallsTest {
    /**
     * An empty licence; each licence-checked call in this class ends in -134 with it.
     */
    private static final CharArrayExt NO_LICENCE = CharArrayExt.valueOf("");

    @Before
    public void setUp() {
        TokenFacade.initialize(RuntimeEnvironment.getApplication());
        // A device always has one; secure storage is keyed by it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** The token store is built on first use and bound to this test's application. */
    @After
    public void tearDown() {
        TokenFacade.tokenStorage = null;
    }

    private static int code(ThrowingRunnable call) {
        // Passes only if call throws a TokenException, and returns its code for comparison.
        return assertThrows(TokenException.class, call).getCode();
    }

    private static boolean strong(String pin, PinConfiguration conf) {
        return TokenFacade.isPinStrong(CharArrayExt.valueOf(pin), conf);
    }

    @Test
    public void versionNamesEachLibrary() {
        // Seven libraries, one per line, in this fixed order; a change to any reported version
        // changes this string.
        assertEquals("Facade: 9.1.0\nOATHLib: 1.0\nTokenBase: 1.01\nSecureStorage: 1.0\nDSKPPLib: 1.0"
                + "\nNotificationLib: 1.0\nCustomStorageLib: 1.0", TokenFacade.getVersion());
    }

    @Test
    public void protectFromScreenshotSetsFlagSecureOnTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TokenFacade.protectFromScreenshot(activity));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // An activity whose getWindow returns null makes protectFromScreenshot return false
        // instead of throwing.
        assertFalse(TokenFacade.protectFromScreenshot(new Activity() {
            @Override
            public Window getWindow() {
                return null;
            }
        }));
    }

    @Test
    public void pinOutsideTheLengthLimitsIsRefused() {
        // PINs must be 4 to 6 digits long. The three flags allow ascending, descending and
        // equal-digit PINs in that order, which the next test relies on.
        PinConfiguration conf = new PinConfiguration(4, 6, true, true, true);
        // Three and seven digits fall outside 4 to 6 and throw IllegalArgumentException rather
        // than reporting a weak PIN; 1357 and 135792 sit on the limits and pass.
        assertThrows(IllegalArgumentException.class, () -> strong("135", conf));
        assertThrows(IllegalArgumentException.class, () -> strong("1357924", conf));
        assertTrue(strong("1357", conf) && strong("135792", conf));
    }

    @Test
    public void ascendingDescendingAndEqualPinsAreWeakUnlessTheirFlagAllowsThem() {
        String[] patterns = {"1234", "4321", "7777"};
        // allowed runs from -1, where no pattern is allowed, up to 2, and each pattern must be
        // strong exactly when its own flag is the one set. For example, with allowed 1 only 4321
        // passes, while 1234 and 7777 are weak.
        for (int allowed = -1; allowed < patterns.length; allowed++) {
            PinConfiguration conf = new PinConfiguration(4, 6, allowed == 0, allowed == 1, allowed == 2);
            for (int i = 0; i < patterns.length; i++) {
                assertEquals(patterns[i] + " " + allowed, i == allowed, strong(patterns[i], conf));
            }
            // 1357 has no run and no repeat, so it is strong under every setting.
            assertTrue(strong("1357", conf));
        }
    }

    @Test
    public void noTokenIsCachedSoGetTokenIsMissing() {
        assertFalse(TokenFacade.isTokenReady("token"));
        // Nothing has been activated or loaded in this test, so the token is neither ready nor
        // obtainable and the lookup ends in -6.
        assertEquals(-6, code(() -> TokenFacade.getToken("token")));
    }

    @Test
    public void licenceRefusesActivationAndBiometricLoad() {
        // Both calls end in -134 with the empty licence, whatever their other arguments.
        assertEquals(-134, code(() -> TokenFacade.activateAndLoad("token", CharArrayExt.valueOf("ORG-7-000123"),
                CharArrayExt.valueOf("48213377"), NO_LICENCE, CharArrayExt.valueOf("1357"), null)));
        assertEquals(-134, code(() -> TokenFacade.loadTokenWithBiometrics("token", NO_LICENCE,
                new CancellationSignal(), null, false)));
    }

    @Test
    public void biometricCallsStopAtTheHiddenKeystoreType() {
        // KeyStore.getInstance of the empty TokenConstants.KEYSTORE_PROVIDER fails, which reads as "not secured".
        assertFalse(TokenFacade.isTokenSecuredWithBiometrics("token"));
        assertFalse(TokenFacade.isTokenSecuredWithAdvancedBiometrics("token"));
        // The advanced load builds its BiometricAuthenticator before the licence check: -123.
        assertEquals(-123, code(() -> TokenFacade.loadTokenWithAdvancedBiometrics("token", NO_LICENCE,
                new CancellationSignal(), null, false)));
    }

    @Test
    public void tokenStoreStopsAtItsHiddenSalt() throws Exception {
        // PersistentTokenStore's StoreKeyProvider derives its key from a hidden salt, empty here.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TokenFacade.hasToken("token"))
                .getMessage().contains("salt"));
        // loadToken's step after checkLicence ends there too.
        Method open = TokenFacade.class.getDeclaredMethod("openTokenChecked", String.class, CharArrayExt.class, boolean.class);
        open.setAccessible(true);
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> open.invoke(null, "token", CharArrayExt.valueOf("1357"), false));
        assertTrue(e.getCause() instanceof IllegalArgumentException && e.getCause().getMessage().contains("salt"));
    }
}
