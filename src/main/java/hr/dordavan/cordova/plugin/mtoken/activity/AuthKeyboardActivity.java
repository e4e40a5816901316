/*
 * Runs a numeric PIN pad for an mToken screen whose task is picked by the ACTIVITY_USAGE intent
 * extra: fetching an OTP, fetching one with biometrics, activating a token, changing the PIN, or
 * adding or removing biometric protection. Digits arrive through the base class callbacks and
 * build the private pin. confirmInput then does one of two things: it relaunches this same
 * activity with the next usage, keeping the entered value in the static oldPin or newPin, or it
 * starts a TokenLongRunningActionsProcessor that calls MTokenHelper off the main thread.
 * Relaunches use FLAG_ACTIVITY_FORWARD_RESULT, so the last instance's result intent, carrying an
 * MTokenDataHolder, reaches whoever started the first one.
 */
package hr.dordavan.cordova.plugin.mtoken.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.tokenfacadesdk.TokenFacade;
import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.MTokenDataHolder;
import hr.dordavan.cordova.plugin.mtoken.MTokenHelper;
import hr.dordavan.cordova.plugin.mtoken.PinPlaceholderLinearLayout;
import hr.dordavan.cordova.plugin.mtoken.dialog.FingerPrintDialog;
import hr.dordavan.cordova.plugin.mtoken.dialog.IncorrectPinDialog;

import net.croz.myWay.R;

/**
 * Also listens to the fingerprint dialog, so that closing it stops the biometric OTP task.
 */
public class AuthKeyboardActivity extends KeyboardActivity implements FingerPrintDialog.DialogListener {

    private static final String LOG_TAG = AuthKeyboardActivity.class.getSimpleName();

    public static final String CONFIRM_NEW_PIN = "CONFIRM_NEW_PIN";
    public static final String CONFIRM_NEW_PIN_TO_ACTIVATE = "CONFIRM_NEW_PIN_TO_ACTIVATE";
    public static final String ENTER_CURRENT_PIN_TO_CHANGE_PIN = "ENTER_CURRENT_PIN_TO_CHANGE_PIN";
    public static final String GET_OTP = "GET_OTP";
    public static final String GET_OTP_WITH_BIOMETRICS = "GET_OTP_WITH_BIOMETRICS";
    public static final String REMOVE_TOKEN_BIOMETRICS_SECURITY = "REMOVE_TOKEN_BIOMETRICS_SECURITY";
    public static final String SECURE_TOKEN_WITH_BIOMETRICS = "SECURE_TOKEN_WITH_BIOMETRICS";
    public static final String SET_NEW_PIN = "SET_NEW_PIN";
    public static final String SET_NEW_PIN_TO_ACTIVATE = "SET_NEW_PIN_TO_ACTIVATE";
    /**
     * Static, so the activation task of whichever instance confirms the new PIN can read it;
     * nothing in this file assigns it.
     */
    public static String activationCode;

    protected TextView screenTitle;
    protected TextView screenMessage;
    protected View sometimesVisibleView;
    protected FingerPrintDialog fingerPrintDialog;
    /**
     * Static so the values survive the finish-and-relaunch chain between instances: oldPin is set
     * on the current-PIN step and newPin on the set-new-PIN step, and both are compared or sent on
     * the confirm step.
     */
    public static CharArrayExt newPin;
    public static CharArrayExt oldPin;

    /**
     * PIN typed on this instance, rebuilt as a new CharArrayExt on each digit change; it starts
     * empty.
     */
    private CharArrayExt pin = CharArrayExt.valueOf("");

    /**
     * Stays GET_OTP when the intent has no ACTIVITY_USAGE extra or an empty one.
     */
    private String activityUsage = GET_OTP;
    private ProgressBar spinner;
    private PinPlaceholderLinearLayout pinPlaceholderLinearLayout;
    /**
     * Kept only for the biometric OTP task so onDialogDismiss can cancel it; the other tasks are
     * not referenced after execute.
     */
    protected TokenLongRunningActionsProcessor tokenLongRunningActionsProcessorWithBiometrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_keyboard);

        String activityUsage = getIntent().getStringExtra("ACTIVITY_USAGE");

        if(activityUsage != null && !activityUsage.isEmpty()) {
            this.activityUsage = activityUsage;
        }

        this.spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.INVISIBLE);

        sometimesVisibleView = findViewById(R.id.sometimes_visible_view);
        pinPlaceholderLinearLayout = findViewById(
                R.id.layout_pin_screen_password_linear_layout);

        Button deleteButton = findViewById(R.id.PinDel);

        // The base class treats a KEYCODE_ENTER tag as the delete key, so this tag routes clicks
        // to removeDigit.
        deleteButton.setTag(KeyEvent.KEYCODE_ENTER); // delete key
        deleteButton.setOnClickListener(this); // delete key

        confirmButton = findViewById(R.id.layout_pin_screen_confirm_button);
        confirmButton.setOnClickListener(this);
        screenTitle = findViewById(R.id.layout_pin_screen_title);
        screenMessage = findViewById(R.id.layout_pin_screen_message);
        dismissView = findViewById(R.id.layout_dismiss_icon);
        dismissView.setOnClickListener(this);

        // The labels need confirmButton and the text views found above, and the enable check needs
        // the placeholder layout, so both calls run after the lookups.
        setLables();
        evaluateIfOkButtonShouldBeEnabled();

        KeyboardHelper.arrangeKeyboard(this, numberOfButtons, getWindow().getDecorView(), true);

        // The biometric usage needs no typed PIN: the dialog is shown and the task starts at once
        // with no parameters, so doInBackground falls to its default branch.
        if(GET_OTP_WITH_BIOMETRICS.equals(this.activityUsage)) {
            showFingerprintDialog();
            startSpinner();
            getOtpWithBiometrics();
        }

        setStatusBarTransparent(false);
    }

    private void getOtpWithBiometrics() {
        tokenLongRunningActionsProcessorWithBiometrics = new TokenLongRunningActionsProcessor();

        tokenLongRunningActionsProcessorWithBiometrics.execute();
    }

    private void startSpinner() {
        spinner.setVisibility(View.VISIBLE);
        sometimesVisibleView.setVisibility(View.VISIBLE);
    }

    private void showFingerprintDialog() {
        FragmentManager fm = getFragmentManager();

        fingerPrintDialog = new FingerPrintDialog();

        fingerPrintDialog.show(fm, "Fingerprint dialog fragment");
    }

    @SuppressLint("ResourceType")
    private void setLables() {
        // SECURE_TOKEN_WITH_BIOMETRICS, REMOVE_TOKEN_BIOMETRICS_SECURITY and
        // GET_OTP_WITH_BIOMETRICS match no case here and keep the texts from the layout.
        switch (activityUsage) {
            case GET_OTP: {
                setlabelsForConfirmButtonTitleAndScreenMessage(R.string.pin_screen_confirm_button_text,
                        R.string.pin_screen_title_text,
                        R.string.pin_screen_message_text);
                break;
            }
            case ENTER_CURRENT_PIN_TO_CHANGE_PIN: {
                setlabelsForConfirmButtonTitleAndScreenMessage(R.string.pin_screen_confirm_button_text,
                        R.string.pin_screen_title_enter_current_pin_text,
                        R.string.pin_screen_message_text);
                break;
            }
            case SET_NEW_PIN:
            case SET_NEW_PIN_TO_ACTIVATE: {
                setlabelsForConfirmButtonTitleAndScreenMessage(R.string.pin_screen_confirm_button_new_pin_text,
                        R.string.pin_screen_title_set_new_pin_text,
                        R.string.pin_screen_message_enter_new_pin_text);
                break;
            }
            case CONFIRM_NEW_PIN:
            case CONFIRM_NEW_PIN_TO_ACTIVATE: {
                setlabelsForConfirmButtonTitleAndScreenMessage(R.string.pin_screen_confirm_button_confirm_new_pin_text,
                        R.string.pin_screen_title_confirm_new_pin_text,
                        R.string.pin_screen_message_enter_confirm_pin_text);
                break;
            }
        }
    }

    private void setlabelsForConfirmButtonTitleAndScreenMessage(@StringRes int confirmButtonText,
                                                                @StringRes int screenTitleText,
                                                                @StringRes int screenMessageText) {
        confirmButton.setText(getResources().getString(confirmButtonText));
        screenTitle.setText(getResources().getString(screenTitleText));
        screenMessage.setText(getResources().getString(screenMessageText));
    }

    @Override
    protected void confirmInput() {
        // GET_OTP_WITH_BIOMETRICS matches no case, so confirming does nothing in that usage; its
        // task is started from onCreate instead.
        switch (activityUsage){
            case SECURE_TOKEN_WITH_BIOMETRICS:{
                secureTokenWithBiometrics();
                break;
            }
            case REMOVE_TOKEN_BIOMETRICS_SECURITY: {
                removeTokenBiometricsSecurity();
                break;
            }
            case ENTER_CURRENT_PIN_TO_CHANGE_PIN: {
                enterCurrentPinToChangePin();
                break;
            }
            case SET_NEW_PIN: {
                setNewPinToChangePin();
                break;
            }
            case SET_NEW_PIN_TO_ACTIVATE: {
                setNewPinToActivateToken();
                break;
            }
            case CONFIRM_NEW_PIN: {
                confirmNewPinToChangePin();
                break;
            }
            case CONFIRM_NEW_PIN_TO_ACTIVATE: {
                confirmNewPinToActivateToken();
                break;
            }
            case GET_OTP: {
                getOtp();
                break;
            }
        }
    }

    private void confirmNewPinToActivateToken() {
        // Compares the PIN typed on the previous screen, held in newPin, with the one typed here;
        // activation starts only on a match, with this screen's pin as the sole parameter.
        if(newPin.equals(pin)) {
            startSpinner();
            new TokenLongRunningActionsProcessor().execute(pin);
        } else {
            showIncorrectPinDialog();
        }
    }

    private void confirmNewPinToChangePin() {
        if(newPin.equals(pin)) {
            startSpinner();

            // Passes the PINs in the order old, new, matching how the task's
            // confirmNewPinToChangePin reads params[0] and params[1].
            new TokenLongRunningActionsProcessor().execute(oldPin, newPin);
        } else {
            showIncorrectPinDialog();
        }
    }

    private void showIncorrectPinDialog() {
        FragmentManager fm = getFragmentManager();

        new IncorrectPinDialog().show(fm, "Incorrect pin dialog fragment");
    }

    private void setNewPinToActivateToken() {
        Intent intent = new Intent(getApplicationContext(), AuthKeyboardActivity.class);
        // Stored statically before this instance finishes, because the next instance has no other
        // way to see this PIN; FORWARD_RESULT hands this activity's result target to the new one.
        newPin = pin;
        intent.putExtra("ACTIVITY_USAGE", CONFIRM_NEW_PIN_TO_ACTIVATE);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private void setNewPinToChangePin() {
        Intent intent = new Intent(getApplicationContext(), AuthKeyboardActivity.class);
        // Same hand-off as the activation path, but it leads to CONFIRM_NEW_PIN, which sends
        // oldPin and newPin to changePin.
        newPin = pin;
        intent.putExtra("ACTIVITY_USAGE", CONFIRM_NEW_PIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private void enterCurrentPinToChangePin() {
        Intent intent = new Intent(getApplicationContext(), AuthKeyboardActivity.class);
        // First step of a PIN change: the current PIN is kept in oldPin and the chain moves to
        // SET_NEW_PIN and then CONFIRM_NEW_PIN.
        oldPin = pin;
        intent.putExtra("ACTIVITY_USAGE", SET_NEW_PIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private void removeTokenBiometricsSecurity() {
        sometimesVisibleView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);

        new TokenLongRunningActionsProcessor().execute(pin);
    }

    private void secureTokenWithBiometrics() {
        startSpinner();

        new TokenLongRunningActionsProcessor().execute(pin);
    }

    private void getOtp() {
        startSpinner();

        new TokenLongRunningActionsProcessor().execute(pin);
    }

    @Override
    protected void screenDismiss() {
        // Dismissing still returns RESULT_OK, but with a newly built MTokenDataHolder rather than
        // a task result.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("MTokenDataHolder", new MTokenDataHolder());

        // PINs left from an unfinished chain are recycled here, as onPostExecute does after a
        // task.
        if(this.oldPin != null) {
            this.oldPin.recycle();
        }

        if(this.newPin != null) {
            this.newPin.recycle();
        }

        setResult(KeyboardHelper.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void addDigit(int newPinDigit) {
        // Caps the PIN at 8 digits and ignores further presses. The digit's int value is appended
        // to the string form; for example, pin "12345" plus 6 gives "123456", which reaches the
        // 6-digit minimum and enables confirm.
        if(pin.length() < 8) {
            CharArrayExt newPin = CharArrayExt.valueOf(
                    this.pin.toString() + newPinDigit);
            // The replaced array is recycled only after the new one has been built from its
            // contents.
            this.pin.recycle();
            this.pin = newPin;

            pinPlaceholderLinearLayout.setPasswordPlaceholderLength(this.pin.length());

            evaluateIfOkButtonShouldBeEnabled();
        }
    }

    @Override
    protected void removeDigit() {
        // Every delete press also hides the spinner, even when the PIN is already empty.
        spinner.setVisibility(View.INVISIBLE);

        if(this.pin.length() > 0) {
            // Drops the last character; for example, "1234" becomes "123".
            CharArrayExt newPin = CharArrayExt.valueOf(this.pin.toString()
                    .substring(0, this.pin.length() - 1));
            this.pin.recycle();
            this.pin = newPin;

            pinPlaceholderLinearLayout.setPasswordPlaceholderLength(this.pin.length());

            evaluateIfOkButtonShouldBeEnabled();
        }
    }

    @Override
    protected void addMinusSign() {
        throw new IllegalStateException("Non implemented");
    }

    private void evaluateIfOkButtonShouldBeEnabled() {
        boolean isEnabled = false;
        // Confirm is enabled for 6 to 8 digits, since addDigit stops at 8, and only while the
        // placeholder layout shows no error state.
        if(pin.length() >= 6 && !pinPlaceholderLinearLayout.isErrorStateShown()) {
            isEnabled = true;
        }

        confirmButton.setEnabled(isEnabled);
        confirmButton.setAlpha(isEnabled ? KeyboardHelper.ENABLED_BUTTON_ALPHA : KeyboardHelper.DISABLED_BUTTON_ALPHA);
        confirmButton.setBackgroundResource(
                isEnabled ? R.drawable.ok_button_enabled_shape_background : R.drawable.ok_button_disabled_shape_background);
        confirmButton.setTextColor(ResourcesCompat.getColor(getResources(),
                isEnabled ? R.color.white_text_color : R.color.black_text_color, null));
    }

    @Override
    public void onDialogDismiss(DialogFragment dialog) {
        // Closing the fingerprint dialog first signals the biometric load to stop, then cancels
        // the task so the retry loop in getOtpWithBiometrics sees isCancelled and exits.
        stopSpinner();

        if(tokenLongRunningActionsProcessorWithBiometrics != null &&
                tokenLongRunningActionsProcessorWithBiometrics.cancellationSignal != null) {
            tokenLongRunningActionsProcessorWithBiometrics.cancellationSignal.cancel();
        }

        if(tokenLongRunningActionsProcessorWithBiometrics != null) {
            tokenLongRunningActionsProcessorWithBiometrics.cancel(true);
        }

    }

    private void stopSpinner() {
        spinner.setVisibility(View.GONE);
        sometimesVisibleView.setVisibility(View.GONE);
    }

    /**
     * Moves every token call off the main thread: doInBackground picks the action from the outer
     * activityUsage, and onPostExecute returns the resulting holder as the activity's result and
     * finishes the activity.
     */
    class TokenLongRunningActionsProcessor extends AsyncTask<CharArrayExt, String, MTokenDataHolder> {

        /**
         * Replaced by a fresh signal on each biometric attempt, so onDialogDismiss cancels the
         * latest one.
         */
        CancellationSignal cancellationSignal;

        @Override
        protected MTokenDataHolder doInBackground(CharArrayExt... params) {
            MTokenDataHolder mTokenDataHolder;

            switch (activityUsage) {
                case CONFIRM_NEW_PIN_TO_ACTIVATE: {
                    // Only the change-PIN case reads two parameters; the others use params[0], the
                    // PIN passed by the matching confirm method.
                    mTokenDataHolder = confirmNewPinToActivateToken(params[0]);
                    break;
                }
                case CONFIRM_NEW_PIN: {
                    mTokenDataHolder = confirmNewPinToChangePin(params);
                    break;
                }
                case GET_OTP: {
                    mTokenDataHolder = getOtp(params[0]);
                    break;
                }
                case SECURE_TOKEN_WITH_BIOMETRICS: {
                    mTokenDataHolder = secureTokenWithBiometrics(params[0]);
                    break;
                }
                case REMOVE_TOKEN_BIOMETRICS_SECURITY: {
                    mTokenDataHolder = removeTokenBiometricsSecurity(params[0]);
                    break;
                }
                default: {
                    // Reached for GET_OTP_WITH_BIOMETRICS, the only usage that starts the task
                    // with no parameters.
                    mTokenDataHolder = getOtpWithBiometrics();
                }
            }
            return mTokenDataHolder;
        }

        private MTokenDataHolder getOtpWithBiometrics() {
            MTokenDataHolder mTokenDataHolder = null;

            // retry until the biometric load succeeds, or onDialogDismiss has cancelled the task
            while(!isCancelled()) {
                try {
                    cancellationSignal = new CancellationSignal();
                    TokenFacade tokenFacade = MTokenHelper.loadTokenWithBiometrics(
                            getApplicationContext(), cancellationSignal);
                    // Tells the main thread, through onProgressUpdate, to close the fingerprint
                    // dialog once the token has loaded and before the OTP is calculated.
                    publishProgress();
                    mTokenDataHolder = MTokenHelper.calculateOTP(tokenFacade, MTokenHelper.OTP_TYPE);
                    break;
                } catch (TokenException ex) {
                    continue;
                }
            }

            return mTokenDataHolder;
        }

        private MTokenDataHolder removeTokenBiometricsSecurity(CharArrayExt param) {
            return MTokenHelper.removeTokenBiometricsSecurity(
                    getApplicationContext(), param);
        }

        private MTokenDataHolder secureTokenWithBiometrics(CharArrayExt param) {
            return MTokenHelper.secureTokenWithBiometrics(
                    getApplicationContext(), param);
        }

        private MTokenDataHolder getOtp(CharArrayExt param) {
            return MTokenHelper.getOtp(getApplicationContext(), param);
        }

        private MTokenDataHolder confirmNewPinToChangePin(CharArrayExt[] params) {
            CharArrayExt oldPin = params[0];
            CharArrayExt newPin = params[1];

            return MTokenHelper.changePin(getApplicationContext(), oldPin, newPin);
        }

        private MTokenDataHolder confirmNewPinToActivateToken(CharArrayExt param) {
            // The client id and the statically stored activationCode are wrapped as CharArrayExt
            // to match the helper's parameters.
            String clientId = MTokenHelper.CLIENT_ID;
            String activationCode = AuthKeyboardActivity.activationCode;

            return MTokenHelper.activateAndGetOtp(getApplicationContext(),
                    param, CharArrayExt.valueOf(clientId), CharArrayExt.valueOf(activationCode));
        }

        @Override
        protected void onPostExecute(MTokenDataHolder mTokenDataHolder) {
            super.onPostExecute(mTokenDataHolder);

            // Both static PINs are recycled whichever action ran, because the chain ends here.
            if(AuthKeyboardActivity.oldPin != null) {
                AuthKeyboardActivity.oldPin.recycle();
            }

            if(AuthKeyboardActivity.newPin != null) {
                AuthKeyboardActivity.newPin.recycle();
            }

            stopSpinner();

            // Every action returns RESULT_OK, so the outcome travels only in the holder stored
            // under the MTokenDataHolder key.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("MTokenDataHolder", mTokenDataHolder);
            AuthKeyboardActivity.this.setResult(KeyboardHelper.RESULT_OK, returnIntent);
            AuthKeyboardActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only getOtpWithBiometrics publishes progress, and fingerPrintDialog is assigned only
            // on that same path.
            fingerPrintDialog.dismiss();
        }
    }
}
