/*
 * Turns a Cordova action name into a configured handler. A static map, filled once when the class
 * loads, ties each supported action string to a RequestRunnable subclass. getMTokenRunnable looks
 * the action up, creates the class through its no-argument constructor, and copies in the call's
 * arguments, callback, context, Cordova interface and plugin. The handler is returned without
 * being run, so the caller decides when run() is invoked.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import android.content.Context;

import hr.dordavan.cordova.plugin.mtoken.MTokenCordovaPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

/**
 * Creates and provides <code>RequestRunnable</code> for serving additional Cordova plugin operations
 */
public class RequestRunnableFactory {

    static final String HAS_TOKEN = "hasToken";
    public static final String GET_OTP = "getOtp";
    static final String OPEN_AMOUNT_KEYBOARD = "getAmount";
    static final String OPEN_FX_AMOUNT_KEYBOARD = "getFxAmount";
    static final String OPEN_IBAN_KEYBOARD = "getIban";
    static final String OPEN_REFERENCE_NUMBER_KEYBOARD = "getReferenceNumber";
    static final String LOGIN_BY_PUSH_MESSAGE_WITH_PIN = "loginByPushMessageWithPin";
    static final String IS_BIOMETRICS_AVAILABLE = "isBiometricsAvailable";
    static final String IS_BIOMETRICS_AVAILABLE_FOR_THIS_TOKEN = "isBiometricsAvailableForThisToken";
    static final String GET_OTP_WITH_BIOMETRICS = "getOtpWithBiometrics";
    static final String ACTIVATE_AND_GET_OTP = "activateAndGetOtp";
    static final String CHANGE_PIN = "changePin";
    static final String CHANGE_LOCALE = "changeLocale";
    static final String SECURE_TOKEN_WITH_BIOMETRICS = "secureTokenWithBiometrics";
    static final String REMOVE_TOKEN_BIOMETRICS_SECURITY = "removeTokenBiometricsSecurity";

    /**
     * Keys are the exact, case-sensitive action strings, and only the entries added in the static
     * block below can be served.
     */
    private static final Map<String, Class<? extends RequestRunnable>> actionToRunnable = new HashMap<>();

    static{
        actionToRunnable.put(HAS_TOKEN, CheckIfDeviceHasTokenRunnable.class);
        actionToRunnable.put(IS_BIOMETRICS_AVAILABLE, CheckIfBiometricsIsAvailableRunnable.class);
        actionToRunnable.put(IS_BIOMETRICS_AVAILABLE_FOR_THIS_TOKEN, CheckIfBiometricsIsAvailableForThisTokenRunnable.class);
        actionToRunnable.put(GET_OTP, GetOtpRunnable.class);
        actionToRunnable.put(LOGIN_BY_PUSH_MESSAGE_WITH_PIN, LoginByPushMessageWithPinRunnable.class);
        actionToRunnable.put(GET_OTP_WITH_BIOMETRICS, GetOtpWithBiometricsRunnable.class);

        actionToRunnable.put(ACTIVATE_AND_GET_OTP, ActivateAndGetOtpRunnable.class);
        actionToRunnable.put(CHANGE_LOCALE, ChangeLocaleRunnable.class);
        actionToRunnable.put(CHANGE_PIN, ChangePinRunnable.class);

        actionToRunnable.put(SECURE_TOKEN_WITH_BIOMETRICS, SecureTokenWithBiometricsRunnable.class);
        actionToRunnable.put(REMOVE_TOKEN_BIOMETRICS_SECURITY, RemoveTokenBiometricsSecurityRunnable.class);

    }

    public static RequestRunnable getMTokenRunnable(String action,
                                                    JSONArray args,
                                                    CallbackContext callbackContext,
                                                    Context context,
                                                    CordovaInterface cordova,
                                                    MTokenCordovaPlugin plugin) throws IllegalAccessException, InstantiationException {

        // An action with no entry gives null here, and the next line then throws
        // NullPointerException rather than either declared exception.
        Class<? extends RequestRunnable> objectClass = actionToRunnable.get(action);
        // Each subclass relies on its implicit public no-argument constructor. Giving a subclass
        // only constructors with parameters would make this call throw InstantiationException.
        RequestRunnable runnable = objectClass.newInstance();
        // Fields are assigned after construction, so a subclass constructor would see them all
        // null. For example, "changePin" yields a ChangePinRunnable holding this call's args and
        // callback.
        runnable.args = args;
        runnable.callbackContext = callbackContext;
        runnable.context = context;
        runnable.cordova = cordova;
        runnable.plugin = plugin;
        return runnable;
    }
}
