/*
 * Bridges Cordova actions to the token library on Android. `initialize` prepares the token with
 * the application context. `execute` stores the caller's callback context, has
 * `RequestRunnableFactory` build a runnable for the action, and runs it on Cordova's thread pool.
 * Results come back through `onActivityResult` or `onDialogResult`, where `ResultFactory` builds
 * an executor that reports to the stored callback context. Because results use that field,
 * `execute` must run before any result arrives.
 */
package hr.dordavan.cordova.plugin.mtoken;

import android.content.Intent;
import android.util.Log;

import hr.dordavan.cordova.plugin.mtoken.request.RequestRunnable;
import hr.dordavan.cordova.plugin.mtoken.request.RequestRunnableFactory;
import hr.dordavan.cordova.plugin.mtoken.result.ResultExecutor;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MTokenCordovaPlugin extends CordovaPlugin implements DialogResultCallback {

    /**
     * Key names shared by the plugin's classes; each value is the same text as its constant name.
     */
    public static final String ORDER_TYPE = "ORDER_TYPE";
    public static final String STATUS = "STATUS";
    public static final String OTP = "OTP";
    public static final String TOKEN_SERIAL = "TOKEN_SERIAL";
    public static final String ERROR = "ERROR";
    public static final String ERROR_DESC = "ERROR_DESC";
    public static final String ERROR_INVALID_PIN = "ERROR_INVALID_PIN";
    public static final String EXCHANGE_RATES = "EXCHANGE_RATES";
    public static final String IBAN = "IBAN";
    public static final String AMOUNT = "AMOUNT";
    public static final String CURRENCY_FROM = "CURRENCY_FROM";
    public static final String CURRENCY_TITLE = "CURRENCY_TITLE";
    public static final String AMOUNT_FROM = "AMOUNT_FROM";
    public static final String CURRENCY_TO = "CURRENCY_TO";
    public static final String AMOUNT_TO = "AMOUNT_TO";
    public static final String OK = "OK";
    public static final String DISMISS = "DISMISS";
    public static final String DEVICE_HAS_TOKEN = "DEVICE_HAS_TOKEN";
    public static final String MODEL = "MODEL";
    public static final String CALL_NUMBER = "CALL_NUMBER";
    public static final String DEVICE_HAS_BIOMETRICS = "DEVICE_HAS_BIOMETRICS";
    public static final String DEVICE_HAS_BIOMETRICS_FOR_THIS_TOKEN = "DEVICE_HAS_BIOMETRICS_FOR_THIS_TOKEN";


    /**
     * Package-visible so it can be used for logging and is passed to `StatusBarHelper` in
     * `onStart`.
     */
    static final String LOG_TAG = "MTokenCordovaPlugin";

    /**
     * Holds the context of the most recent `execute` call only. A later call replaces it, so any
     * result that arrives afterwards is reported to the newer caller.
     */
    private CallbackContext callbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        MTokenHelper.initializeToken(cordova.getActivity().getApplicationContext());
        Log.d(LOG_TAG, "Initializing MTokenCordovaPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored before the request is built, so both the catch block below and later activity or
        // dialog results can report through it.
        this.callbackContext = callbackContext;
        processAction(action, args, callbackContext);
        // Returns true for every action, so Cordova treats each one as handled; failures are
        // reported through the callback's error instead.
        return true;
    }

    private void processAction(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            RequestRunnable mTokenRunnable = RequestRunnableFactory.getMTokenRunnable(action, args,
                    callbackContext, cordova.getActivity().getApplicationContext(), cordova, this);

            // When arguments are present, the first one is stored as the static client id before
            // the runnable is queued. With an empty array, the value from an earlier call stays in
            // place.
            if (args.length() != 0) {
                MTokenHelper.CLIENT_ID = (String) args.get(0);
            }

            // The request runs on Cordova's background pool rather than the UI thread that called
            // `execute`.
            cordova.getThreadPool().execute(mTokenRunnable);

        } catch (IllegalAccessException | InstantiationException | JSONException e) {
            this.callbackContext.error("Unexpected error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            ResultExecutor resultRunnable = ResultFactory.getResultExecutor(requestCode, resultCode,
                    callbackContext, this, intent);
            // Activity results are executed directly, on the thread that delivers
            // `onActivityResult`.
            resultRunnable.execute();
        } catch (IllegalAccessException | InstantiationException | JSONException | IOException e) {
            callbackContext.error("Unexpected error");
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent intent) {
        try {
            ResultExecutor resultRunnable = ResultFactory.getResultExecutor(requestCode, resultCode,
                    callbackContext, this, intent);

            // Dialog results are queued on the thread pool instead of running inline.
            cordova.getThreadPool().execute(resultRunnable);
        } catch (IllegalAccessException | InstantiationException e) {
            callbackContext.error("Unexpected error");
        }
    }

    @Override
    public void onStart() {
        // Reapplies the status bar styling every time the host activity starts.
        StatusBarHelper.setStatusBarUI(cordova, LOG_TAG);
    }
}
