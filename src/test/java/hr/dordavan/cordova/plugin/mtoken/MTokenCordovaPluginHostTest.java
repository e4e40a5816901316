/*
 * Drives the plugin inside a real Cordova host under Robolectric. Each test calls an action
 * through the JavaScript bridge, clicks through the PIN pad dialog or the keyboard activities the
 * action opens, and reads the page's answer as cordova.js would read it. startHost must run first,
 * because it gets the bridge secret that every exec and retrieveJsMessages call passes. Answers
 * come back from other threads, so the helpers keep pumping the main looper while they poll for a
 * message, a dialog or a started screen.
 */
package hr.dordavan.cordova.plugin.mtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import hr.dordavan.cordova.plugin.mtoken.activity.ActivationKeyboardActivity;
import hr.dordavan.cordova.plugin.mtoken.activity.AuthKeyboardActivity;
import hr.dordavan.cordova.plugin.mtoken.dialog.FingerPrintDialog;
import hr.dordavan.cordova.plugin.mtoken.dialog.IncorrectPinDialog;
import hr.telleza.android.tokenbasesdk.exceptions.TokenExceptionCodes;

import java.util.Locale;
import java.util.concurrent.Callable;

import net.croz.myWay.MainActivity;
import net.croz.myWay.R;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The plugin in its host: a real CordovaActivity loads config.xml, and each action is called as
 * cordova.js calls it (_cordovaNative.exec, then retrieveJsMessages). Screens are driven by clicks.
 * The licence key ships empty, so every job that opens the token ends at the licence check (-134).
 */
@RunWith(RobolectricTestRunner.class)
public class MTokenCordovaPluginHostTest {

    /**
     * Expected failure code wherever a job reaches the token; error turns it into the JSON the
     * page receives.
     */
    private static final int LICENCE_REFUSED = -134;
    private static final int KEYSTORE_UNUSABLE = -123;

    /**
     * Captured before any test runs, so restoreLocale can undo the default locale that
     * changeLocale and startHost leave behind.
     */
    private final Locale savedLocale = Locale.getDefault();
    private MainActivity host;
    private ExposedJsApi bridge;
    /**
     * Bridge secret from the gap_init prompt; every bridge call in this class passes it.
     */
    private int secret;
    /**
     * Holds the message exec returned at once until answer consumes it and resets it to null, so
     * the next answer is polled from the queue instead.
     */
    private String sent;

    @Before
    public void startHost() {
        // setup() takes the host through create, start and resume, so the Cordova WebView and its
        // plugins exist before the bridge is opened.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the device id the token store is keyed by, which Robolectric leaves unset
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Looks up the host's WebView by its view id.
        WebView webView = host.findViewById(100);
        // The callback is empty because only the string result is read back.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Sends the gap_init prompt that cordova.js sends at start-up; its string result is the
        // bridge secret parsed below.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "",
                "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        // The object cordova.js calls as _cordovaNative; exec and retrieveJsMessages go through
        // it.
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void pluginStartsWithItsHost() {
        assertEquals(host.getString(R.string.mtoken_otp_application_name), MTokenHelper.OTP_TYPE);
        // Masked because other system UI flags may be set alongside the layout-stable one.
        int statusBar = host.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, statusBar & View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Test
    public void hasToken() throws Exception {
        exec("hasToken", "[]");
        // The payload is a string message, which the bridge encodes with a leading s; JSON
        // payloads such as error's are sent as they are.
        assertEquals("F sUnexpected error", answer()); // the token store's key needs a salt, a hidden value: empty
    }

    @Test
    public void isBiometricsAvailable() throws Exception {
        // Answers with the keystore failure, not with true or false.
        exec("isBiometricsAvailable", "[]");
        assertEquals("F " + error(KEYSTORE_UNUSABLE), answer());
    }

    @Test
    public void isBiometricsAvailableForThisToken() throws Exception {
        exec("isBiometricsAvailableForThisToken", "[]");
        assertEquals("F " + error(KEYSTORE_UNUSABLE), answer());
    }

    @Test
    public void getOtp() throws Exception {
        View pad = pad("getOtp", "[]");
        type(pad, "123456");
        click(pad, R.id.layout_pin_screen_confirm_button);
        // Waiting for the spinner to go away is the only sign that the PIN task has finished.
        await(() -> pad.findViewById(R.id.progressBar).getVisibility() == View.GONE); // the task has ended
        assertNull(bridge.retrieveJsMessages(secret, false)); // refused licence: the pad stays, the page hears nothing
        // Only dismissing the pad answers the page: success with an empty object.
        click(pad, R.id.layout_dismiss_icon);
        assertEquals("S {}", answer());
    }

    @Test
    public void getOtpWithBiometrics() throws Exception {
        // The pad opens with its spinner showing, because the scan has already started.
        View pad = pad("getOtpWithBiometrics", "[]"); // the scan's token load is refused by the licence check, and retried
        assertEquals(View.VISIBLE, pad.findViewById(R.id.progressBar).getVisibility());
        DialogFragment fingerprint = (DialogFragment) host.getFragmentManager().findFragmentByTag("Fingerprint dialog fragment");
        assertTrue(fingerprint instanceof FingerPrintDialog);
        ((AlertDialog) fingerprint.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, pad.findViewById(R.id.progressBar).getVisibility());
        type(pad, "135246"); // then a PIN: it takes the PIN path, whose task ends
        // A plain performClick with no idle, so the spinner can be seen before the posted task
        // ends.
        pad.findViewById(R.id.layout_pin_screen_confirm_button).performClick();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.progressBar).getVisibility());
        await(() -> pad.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        click(pad, R.id.layout_dismiss_icon);
        assertEquals("S {}", answer());
    }

    @Test
    public void cancelledScanOnTheAuthScreenFreesTheTaskThread() throws Exception {
        // Started directly with the biometric usage, without going through an action, so only the
        // scan's own work is queued.
        Activity screen = screen(AuthKeyboardActivity.class, new Intent(host, AuthKeyboardActivity.class)
                .putExtra("ACTIVITY_USAGE", AuthKeyboardActivity.GET_OTP_WITH_BIOMETRICS));
        DialogFragment fingerprint = (DialogFragment) screen.getFragmentManager().findFragmentByTag("Fingerprint dialog fragment");
        ((AlertDialog) fingerprint.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The pad's PIN task can end only if the cancelled scan gave up the task thread; otherwise
        // the await below fails with "timed out".
        View pad = pad("getOtp", "[]"); // the pad's task runs after the cancelled scan's
        type(pad, "123456");
        click(pad, R.id.layout_pin_screen_confirm_button);
        await(() -> pad.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void loginByPushMessageWithPin() throws Exception {
        // The action's single argument is the push payload.
        View pad = pad("loginByPushMessageWithPin", "[\"push-payload\"]");
        type(pad, "12345678");
        click(pad, R.id.layout_pin_screen_confirm_button);
        await(() -> pad.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(bridge.retrieveJsMessages(secret, false));
        click(pad, R.id.layout_dismiss_icon);
        assertEquals("S {}", answer());
    }

    @Test
    public void activateAndGetOtp() throws Exception {
        // The action starts the activation screen for a result; the intent and request code are
        // kept so the final result can be handed back to the host.
        ShadowActivity.IntentForResult request = started("activateAndGetOtp", "[\"11223344\"]");
        Activity screen = screen(ActivationKeyboardActivity.class, request.intent);
        type(screen.getWindow().getDecorView(), "87654321");
        // Shows that type found each digit on the shuffled keys.
        assertEquals("87654321", ((TextView) screen.findViewById(R.id.activation_code)).getText().toString());
        // Each next confirms and goes on to the following PIN screen; the third finds no further
        // screen and waits for the last one to finish.
        screen = next(screen, "123456");
        screen = next(screen, "123456");
        assertEquals("F " + error(LICENCE_REFUSED), result(request, next(screen, "123456")));
    }

    @Test
    public void changePin() throws Exception {
        ShadowActivity.IntentForResult request = started("changePin", "[]");
        Activity screen = screen(AuthKeyboardActivity.class, request.intent);
        // Current PIN, then the new PIN, then its confirmation.
        screen = next(screen, "111111");
        screen = next(screen, "222222");
        assertEquals("F " + error(LICENCE_REFUSED), result(request, next(screen, "222222")));
    }

    @Test
    public void secureTokenWithBiometrics() throws Exception {
        ShadowActivity.IntentForResult request = started("secureTokenWithBiometrics", "[]");
        Activity screen = screen(AuthKeyboardActivity.class, request.intent);
        // Checks that the first screen shown is the plain PIN prompt.
        assertEquals(host.getString(R.string.pin_screen_title_text), ((TextView) screen.findViewById(R.id.layout_pin_screen_title)).getText().toString());
        assertEquals("F " + error(LICENCE_REFUSED), result(request, next(screen, "123456")));
    }

    @Test
    public void removeTokenBiometricsSecurity() throws Exception {
        ShadowActivity.IntentForResult request = started("removeTokenBiometricsSecurity", "[]");
        Activity screen = screen(AuthKeyboardActivity.class, request.intent);
        assertEquals("F " + error(LICENCE_REFUSED), result(request, next(screen, "123456")));
    }

    @Test
    public void changeLocale() throws Exception {
        exec("changeLocale", "[\"hr\"]");
        // The change lands on another thread, so the test polls for the new default language.
        await(() -> "hr".equals(Locale.getDefault().getLanguage()));
        assertNull(bridge.retrieveJsMessages(secret, false)); // changeLocale sends no answer
        Activity screen = screen(AuthKeyboardActivity.class, started("changePin", "[]").intent);
        // A screen started after the change is built with the chosen language in its
        // configuration.
        assertEquals("hr", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Unesite trenutni PIN", ((TextView) screen.findViewById(R.id.layout_pin_screen_title)).getText().toString());
        Locale.setDefault(Locale.ENGLISH); // the app starts again, in the device's language
        // Rebuilds the host and reopens the bridge, so the next action runs in a fresh host.
        startHost();
        View pad = pad("getOtp", "[]");
        // The pad is still in the chosen language although the default locale was reset before the
        // restart.
        assertEquals("Unesite PIN", ((TextView) pad.findViewById(R.id.layout_pin_screen_title)).getText().toString());
    }

    @Test
    public void dismissingAScreenAnswersThePage() throws Exception {
        ShadowActivity.IntentForResult request = started("activateAndGetOtp", "[\"11223344\"]");
        Activity screen = screen(ActivationKeyboardActivity.class, request.intent);
        // The dismiss icon finishes the screen, and the host turns its result into a failure with
        // an empty object.
        click(screen.getWindow().getDecorView(), R.id.layout_dismiss_icon);
        assertEquals("F {}", result(request, screen));
    }

    @Test
    public void shortCodesLeaveConfirmDisabled() throws Exception {
        // The activation argument is one digit; seven typed digits still leave confirm disabled.
        Activity activation = screen(ActivationKeyboardActivity.class, started("activateAndGetOtp", "[\"1\"]").intent);
        type(activation.getWindow().getDecorView(), "1234567");
        assertFalse(activation.findViewById(R.id.layout_pin_screen_confirm_button).isEnabled());
        View pad = pad("getOtp", "[]");
        // Five digits leave the pad's confirm disabled, and the sixth enables it.
        type(pad, "12345");
        assertFalse(pad.findViewById(R.id.layout_pin_screen_confirm_button).isEnabled());
        type(pad, "6");
        assertTrue(pad.findViewById(R.id.layout_pin_screen_confirm_button).isEnabled());
    }

    @Test
    public void confirmPinThatDiffersShowsIncorrectPinDialog() throws Exception {
        ShadowActivity.IntentForResult request = started("changePin", "[]");
        // Current PIN 111111, then new PIN 222222, which leaves the confirmation screen open.
        Activity screen = next(next(screen(AuthKeyboardActivity.class, request.intent), "111111"), "222222");
        // A confirmation that differs from the new PIN.
        type(screen.getWindow().getDecorView(), "333333");
        click(screen.getWindow().getDecorView(), R.id.layout_pin_screen_confirm_button);
        idle();
        assertTrue(screen.getFragmentManager().findFragmentByTag("Incorrect pin dialog fragment") instanceof IncorrectPinDialog);
        // The screen stays open, so the user can try the confirmation again.
        assertFalse(screen.isFinishing());
    }

    /** cordova.exec(ok, fail, "MTokenCordovaPlugin", action, args). */
    private void exec(String action, String args) throws Exception {
        // Stores whatever exec returns right away; answer reads it before polling the queue.
        sent = bridge.exec(secret, "MTokenCordovaPlugin", action, "cb", args);
    }

    /** The screen an action asks the host to start for a result. */
    private ShadowActivity.IntentForResult started(String action, String args) throws Exception {
        exec(action, args);
        // The plugin starts the screen from another thread, so this polls until Robolectric has
        // recorded the start.
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        // Robolectric records the start in both lists; taking it from this one too means a later
        // call sees the next start, not this one.
        shadowOf(host).getNextStartedActivity(); // the same start, in the list of all starts
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** The page's next answer as cordova.js gets it: S (success) or F (failure), then the payload. */
    private String answer() throws Exception {
        // A message already returned by exec is used first; otherwise the assignment inside the
        // condition stores each poll of the queue until one arrives.
        await(() -> sent != null || (sent = bridge.retrieveJsMessages(secret, false)) != null);
        // The limit of 4 keeps a payload with spaces whole: for a success with an empty object,
        // message[1] starts with S, message[3] is "{}", and the result is "S {}".
        String[] message = sent.split(" ", 4); // "<length> <S|F><keep><status> <callbackId> <payload>"
        sent = null;
        // Every exec in this class passes callback id "cb", so a different id means the answer
        // belongs to another call.
        assertEquals("cb", message[2]);
        return message[1].charAt(0) + " " + message[3];
    }

    private static String error(int code) throws Exception {
        // Compared as text, so this relies on the keys serialising in the order they are put.
        return new JSONObject().put("STATUS", "ERROR").put("ERROR_DESC", TokenExceptionCodes.getMessage(code)).toString();
    }

    /** The PIN pad dialog an action opens. */
    private View pad(String action, String args) throws Exception {
        exec(action, args);
        // The pad is shown by a fragment transaction that the main looper has to run first.
        await(() -> host.getFragmentManager().findFragmentByTag("AuthKeyboardDialog") != null);
        DialogFragment pad = (DialogFragment) host.getFragmentManager().findFragmentByTag("AuthKeyboardDialog");
        // The root view of the confirm button is the whole dialog, so type and click can find
        // every key in it.
        return pad.getDialog().findViewById(R.id.layout_pin_screen_confirm_button).getRootView();
    }

    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types on a screen and confirms; the screen it goes on to. */
    private Activity next(Activity screen, String digits) throws Exception {
        type(screen.getWindow().getDecorView(), digits);
        click(screen.getWindow().getDecorView(), R.id.layout_pin_screen_confirm_button);
        // A confirmation either starts a following screen or finishes the flow.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            // No following screen: this is the last one, and it is returned for result once it
            // finishes.
            await(screen::isFinishing);
            return screen;
        }
        assertTrue(screen.isFinishing());
        // Every follow-up screen in these flows is an AuthKeyboardActivity, built from the intent
        // that was started.
        return screen(AuthKeyboardActivity.class, next);
    }

    /** The last screen's result, handed back to the host as Android forwards it, as the page gets it. */
    private String result(ShadowActivity.IntentForResult request, Activity last) throws Exception {
        assertTrue(last.isFinishing());
        // Robolectric does not pass the result on by itself, so it is delivered to the host, whose
        // plugin then answers the page.
        shadowOf(host).callOnActivityResult(request.requestCode, shadowOf(last).getResultCode(), shadowOf(last).getResultIntent());
        return answer();
    }

    /** Clicks the keys that show these digits (the pads shuffle their keys). */
    private static void type(View screen, String digits) {
        // The pads shuffle their keys, so each digit is found by the label on the key, not by its
        // id.
        int[] keys = {R.id.Pin0, R.id.Pin1, R.id.Pin2, R.id.Pin3, R.id.Pin4, R.id.Pin5, R.id.Pin6, R.id.Pin7, R.id.Pin8, R.id.Pin9};
        for (char digit : digits.toCharArray()) {
            for (int key : keys) {
                TextView button = screen.findViewById(key);
                // A digit that no key shows is skipped silently, and no idle runs between presses.
                if (button.getText().toString().equals(String.valueOf(digit))) {
                    button.performClick();
                }
            }
        }
    }

    private static void click(View screen, int id) {
        // performClick is true only if a click listener ran, so a key without one fails the test.
        assertTrue(screen.findViewById(id).performClick());
        // Runs the work the click posted before the caller looks at the screen.
        idle();
    }

    /** Runs the main looper until the condition holds: the plugin answers from Cordova's thread pool. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for at most 5 s, and each round idles the main looper first so work
        // posted by other threads runs before the condition is checked.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private static void idle() {
        // Runs everything already queued on the main looper, then returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
