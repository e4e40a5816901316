/*
 * Shows a full-screen PIN keypad that collects a PIN of six to eight digits and turns it, or a
 * biometric check, into an OTP on a background AsyncTask. Key presses arrive through the base
 * class's onClick and land in addDigit, removeDigit, confirmInput or screenDismiss. Confirming
 * starts a TokenLongRunningActionsProcessor with the PIN. If requestCode is set to the biometric
 * value before the view is created, onCreateView opens a FingerPrintDialog at once and starts a
 * task with no PIN. Success, dismissal and cancel reach the caller through dialogResultCallback,
 * so it must be set before any of these run.
 */
package hr.dordavan.cordova.plugin.mtoken.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.tokenfacadesdk.TokenFacade;
import hr.dordavan.cordova.plugin.mtoken.DialogResultCallback;
import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.MTokenDataHolder;
import hr.dordavan.cordova.plugin.mtoken.MTokenHelper;
import hr.dordavan.cordova.plugin.mtoken.PinPlaceholderLinearLayout;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import net.croz.myWay.R;

public class AuthKeyboardDialog extends KeyboardDialog implements FingerPrintDialog.DialogListener{

    private static final String LOG_TAG = AuthKeyboardDialog.class.getSimpleName();

    public static final String GET_OTP = "GET_OTP";
    public static final String GET_OTP_WITH_BIOMETRICS = "GET_OTP_WITH_BIOMETRICS";

    protected TextView screenTitle;
    protected TextView screenMessage;
    protected TextView screenMessageInvalidPin;

    private PinPlaceholderLinearLayout pinPlaceholderLinearLayout;
    /**
     * PIN entered so far. Every edit builds a new CharArrayExt and recycles the old one, so this
     * field is replaced, never changed in place.
     */
    private CharArrayExt pin = CharArrayExt.valueOf("");

    /**
     * Static, so one pair is shared by every instance. This class only recycles them, each time
     * when non-null, on dismiss, on cancel and after each task.
     */
    public static CharArrayExt oldPin;
    public static CharArrayExt newPin;
    /**
     * Copied into the result holder on success. It stays null unless setPushLogonPayload was
     * called.
     */
    private String pushLogonPayload;

    /**
     * Set only on the biometric path. onProgressUpdate dismisses it once the token has loaded.
     */
    protected FingerPrintDialog fingerPrintDialog;
    /**
     * Kept so that onDialogDismiss can stop the biometric task. The PIN-path task is not stored
     * anywhere.
     */
    protected TokenLongRunningActionsProcessor tokenLongRunningActionsProcessorWithBiometrics;
    protected View sometimesVisibleView;
    private ProgressBar spinner;

    /**
     * Chooses the background path when no PIN is handed to the task: 1 and 11 use the entered PIN,
     * and any other value uses biometrics. A confirmed PIN always takes the PIN path. It is also
     * echoed back as the request code on success.
     */
    private int requestCode = ResultFactory.REQUEST_CODE_GET_OTP;

    DialogResultCallback dialogResultCallback;

    public AuthKeyboardDialog(){
        super();
    }

    public void setPushLogonPayload(String pushLogonPayload) {
        this.pushLogonPayload = pushLogonPayload;
    }

    /**
     * Call this before onCreateView so that the biometric path starts on its own. The same value
     * is passed back as the request code on success.
     */
    public void setRequestCode(int requestCode){
        this.requestCode = requestCode;
    }

    public void setDialogResultCallback(DialogResultCallback dialogResultCallback){
        this.dialogResultCallback = dialogResultCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style. The window size is forced again in onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null){
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window is stretched to full size here, after the base onStart. The null check
            // covers the case where the fragment has no dialog.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(R.style.AnimationUpDown);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.auth_keyboard,container,false);

        spinner = layout.findViewById(R.id.progressBar);
        // Hidden until a task starts. startSpinner shows it together with sometimesVisibleView.
        spinner.setVisibility(View.INVISIBLE);

        sometimesVisibleView = layout.findViewById(R.id.sometimes_visible_view);

        pinPlaceholderLinearLayout = layout.findViewById(R.id.layout_pin_screen_password_linear_layout);

        Button deleteButton = layout.findViewById(R.id.PinDel);
        // tag KEYCODE_ENTER is handled as delete in KeyboardDialog.onClick
        deleteButton.setTag(KeyEvent.KEYCODE_ENTER);
        deleteButton.setOnClickListener(this);

        confirmButton = layout.findViewById(R.id.layout_pin_screen_confirm_button);
        confirmButton.setOnClickListener(this);
        screenTitle = layout.findViewById(R.id.layout_pin_screen_title);
        screenMessage = layout.findViewById(R.id.layout_pin_screen_message);
        screenMessageInvalidPin = layout.findViewById(R.id.layout_pin_screen_message_invalid_pin);

        dismissView = layout.findViewById(R.id.layout_dismiss_icon);
        dismissView.setOnClickListener(this);

        setLables();

        // Runs after the views are bound. With an empty PIN the confirm button starts disabled.
        evaluateIfOkButtonShouldBeEnabled();

        KeyboardHelper.arrangeKeyboard(this, this.numberOfButtons, layout, true);

        // The biometric path starts without any key press. It shows the fingerprint prompt and the
        // spinner, then runs a task with no PIN argument, which doInBackground routes by
        // requestCode.
        if (requestCode == ResultFactory.REQUEST_CODE_GET_OTP_WITH_BIOMETRICS) {
            showFingerprintDialog();
            startSpinner();
            getOtpWithBiometrics();
        }

        return layout;
    }

    /**
     * Method retrieving OTP code with Touch Id authentication.
     */
    private void getOtpWithBiometrics() {
        // Stored so that onDialogDismiss can cancel both the task and its current
        // CancellationSignal.
        tokenLongRunningActionsProcessorWithBiometrics = new AuthKeyboardDialog.TokenLongRunningActionsProcessor();
        tokenLongRunningActionsProcessorWithBiometrics.execute();
    }

    private void startSpinner(){
        spinner.setVisibility(View.VISIBLE);

        sometimesVisibleView.setVisibility(View.VISIBLE);
    }

    private void showFingerprintDialog() {
        FragmentManager fm = getFragmentManager();
        fingerPrintDialog = new FingerPrintDialog();
        // This fragment is made the target. It implements FingerPrintDialog.DialogListener and
        // handles onDialogDismiss.
        fingerPrintDialog.setTargetFragment(this, 0);
        fingerPrintDialog.show(fm, "Fingerprint dialog fragment");

    }

    @SuppressLint("ResourceType")
    private void setLables() {
        setLabelsForConfirmButtonTitleAndScreenMessage(R.string.pin_screen_confirm_button_text, R.string.pin_screen_title_text, R.string.pin_screen_message_text);
    }

    private void setLabelsForConfirmButtonTitleAndScreenMessage(
            @StringRes int confirmButtonText, @StringRes int screenTitleText, @StringRes int screenMessageText){

        confirmButton.setText(getResources().getString(confirmButtonText));
        screenTitle.setText(getResources().getString(screenTitleText));
        screenMessage.setText(getResources().getString(screenMessageText));
    }


    @Override
    protected void confirmInput() {
        // Reachable only through the confirm button, which is enabled only for six or more digits.
        getOtp();

    }

    private void getOtp() {
        startSpinner();
        // The PIN path reads the PIN as params[0] in doInBackground.
        new TokenLongRunningActionsProcessor().execute(pin);
    }

    @Override
    protected void screenDismiss() {
        // Each static PIN is recycled only when non-null, because either may never have been set.
        if (oldPin != null) {
            oldPin.recycle();
        }
        if (newPin != null) {
            newPin.recycle();
        }
        // Reports the dismiss code with RESULT_OK and no data, then closes the dialog.
        dialogResultCallback.onDialogResult(ResultFactory.REQUEST_CODE_DISMISS_AUTH_DIALOG, KeyboardHelper.RESULT_OK, null);
        dismiss();
    }

    @Override
    protected void removeDigit() {
        // Any deletion clears the error state and the invalid-PIN message. This lets the
        // evaluation below enable confirm again.
        spinner.setVisibility(View.INVISIBLE);
        pinPlaceholderLinearLayout.showErrorState(false);
        screenMessageInvalidPin.setVisibility(View.INVISIBLE);
        if (pin.length() > 0){
            // Drops the last digit. Example: 1234567 becomes 123456, six digits, which enables
            // confirm. An empty PIN is left unchanged.
            CharArrayExt newPin = CharArrayExt.valueOf(pin.toString().substring(0, pin.length() - 1));
            pin.recycle();
            pin = newPin;
            pinPlaceholderLinearLayout.setPasswordPlaceholderLength(pin.length());
            evaluateIfOkButtonShouldBeEnabled();
        }
    }

    @Override
    protected void addDigit(int newPinDigit) {
        // Caps the PIN at eight digits, so a ninth press is ignored. Example: 12345 plus digit 6
        // becomes the string 123456 by concatenating the int.
        if (pin.length() < 8){
            CharArrayExt newPin = CharArrayExt.valueOf(pin.toString() + newPinDigit);
            pin.recycle();
            pin = newPin;
            pinPlaceholderLinearLayout.setPasswordPlaceholderLength(pin.length());
            evaluateIfOkButtonShouldBeEnabled();
        }
    }

    @Override
    protected void addMinusSign() {
        throw new IllegalStateException("Non implemented");
    }

    private void evaluateIfOkButtonShouldBeEnabled() {
        // Confirm is enabled only for six to eight digits with no error state shown. For example,
        // five digits leave it disabled and six enable it.
        boolean isEnabled = (pin.length() >= 6 && !pinPlaceholderLinearLayout.isErrorStateShown());
        confirmButton.setEnabled(isEnabled);
        confirmButton.setAlpha(isEnabled ? KeyboardHelper.ENABLED_BUTTON_ALPHA : KeyboardHelper.DISABLED_BUTTON_ALPHA);
        confirmButton.setBackgroundResource(isEnabled ? R.drawable.ok_button_enabled_shape_background : R.drawable.ok_button_disabled_shape_background);
        confirmButton.setTextColor(ResourcesCompat.getColor(getResources(), isEnabled ? R.color.white_text_color : R.color.black_text_color, null));
    }

    /**
     *  FingerPrintDialog callback
     */
    @Override
    public void onDialogDismiss(DialogFragment dialog) {
        // Hides the spinner, then stops the biometric task. The signal aborts the load attempt in
        // progress, and cancel(true) makes isCancelled true so the retry loop ends.
        stopSpinner();
        if (tokenLongRunningActionsProcessorWithBiometrics != null && tokenLongRunningActionsProcessorWithBiometrics.cancellationSignal != null)
            tokenLongRunningActionsProcessorWithBiometrics.cancellationSignal.cancel();

        if (tokenLongRunningActionsProcessorWithBiometrics != null)
            tokenLongRunningActionsProcessorWithBiometrics.cancel(true);
    }

    private void stopSpinner() {
        spinner.setVisibility(View.GONE);
        sometimesVisibleView.setVisibility(View.GONE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the dialog is cancelled, for example by the back key. It reports the same
        // dismiss code as screenDismiss but does not call dismiss itself.
        if (oldPin != null) {
            oldPin.recycle();
        }
        if (newPin != null) {
            newPin.recycle();
        }

        dialogResultCallback.onDialogResult(ResultFactory.REQUEST_CODE_DISMISS_AUTH_DIALOG, KeyboardHelper.RESULT_OK, null);
    }

    /**
     * AsyncTask that loads the token and calculates the OTP, either with the entered PIN or with biometrics,
     * and reports the result through the dialog result callback.
     */
    class TokenLongRunningActionsProcessor extends AsyncTask<CharArrayExt, String, MTokenDataHolder> {

        /**
         * Replaced on each biometric attempt, so onDialogDismiss cancels the latest one.
         */
        CancellationSignal cancellationSignal;

        @Override
        protected MTokenDataHolder doInBackground(CharArrayExt... params) {
            MTokenDataHolder mTokenDataHolder;
            // Any argument forces the PIN path, and with none, requestCode decides. Example:
            // confirmInput passes pin, so the GET_OTP case runs even when requestCode holds the
            // biometric code.
            switch (params.length > 0 ? ResultFactory.REQUEST_CODE_GET_OTP : requestCode){
                case ResultFactory.REQUEST_CODE_GET_OTP: case ResultFactory.REQUEST_CODE_LOGIN_BY_PUSH_MESSAGE_WITH_PIN:{
                    mTokenDataHolder = getOtp(params[0]);
                    break;
                }
                default: {
                    mTokenDataHolder = getOtpWithBiometrics();
                    break;
                }
            }
            return mTokenDataHolder;
        }

        /**
         * Method retrieving OTP
         *
         * @param pin
         */
        private MTokenDataHolder getOtp(CharArrayExt pin) {
            // Delegates the PIN check and the OTP calculation to MTokenHelper, using the
            // application context.
            return MTokenHelper.getOtpWithPinCheck(getActivity().getApplicationContext(), pin);
        }

        /**
         * Method retrieving OTP.
         */
        private MTokenDataHolder getOtpWithBiometrics() {
            boolean trayvalidationSuccessfull = false;
            // Only TokenException causes a retry; any other exception ends the task. The loop is
            // left through the return, or when onDialogDismiss has cancelled the task.
            while (!trayvalidationSuccessfull && !isCancelled()) {
                try {
                    // A fresh signal is made for each attempt, because a CancellationSignal stays
                    // cancelled once cancel has been called.
                    cancellationSignal = new CancellationSignal();
                    TokenFacade tokenFacade = MTokenHelper.loadTokenWithBiometrics(getActivity().getApplicationContext(), cancellationSignal);
                    trayvalidationSuccessfull = true;
                    // Publishing with no values triggers onProgressUpdate on the UI thread. That
                    // closes the fingerprint prompt before the OTP is calculated.
                    publishProgress();
                    return MTokenHelper.calculateOTP(tokenFacade, MTokenHelper.OTP_TYPE);

                } catch (TokenException e) {
                    // retry until the token is loaded and the OTP is calculated
                    trayvalidationSuccessfull = false;
                }
            }
            // Reached only when the task was cancelled before a token loaded.
            return null;
        }

        @Override
        protected void onPostExecute(MTokenDataHolder mTokenDataHolder) {
            // Runs on the UI thread. AsyncTask does not call it for a cancelled task, so a
            // biometric task stopped by onDialogDismiss reports nothing.
            super.onPostExecute(mTokenDataHolder);
            if (oldPin != null) {
                oldPin.recycle();
            }
            if (newPin != null) {
                newPin.recycle();
            }
            stopSpinner();
            // The status string decides the outcome. Any status other than the two checked here
            // leaves the keypad open with no message.
            if ("OK".equals(mTokenDataHolder.getStatus())) {
                // Resets the shared invalid-attempt counter after a successful OTP.
                MTokenHelper.NUMBER_OF_INVALID_TRAYS = 0;
                Intent it = new Intent();
                // The push payload is attached before the holder is put into the Intent, keyed by
                // the holder's simple class name.
                mTokenDataHolder.setPayloadForPushLogin(pushLogonPayload);
                it.putExtra(MTokenDataHolder.class.getSimpleName(), mTokenDataHolder);
                dialogResultCallback.onDialogResult(requestCode, KeyboardHelper.RESULT_OK, it);
                dismiss();

            } else if ("ERROR_INVALID_PIN".equals(mTokenDataHolder.getStatus())) {
                // An invalid PIN keeps the keypad open and shows a cancelable alert with one
                // button. The entered PIN is kept.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Neispravan PIN ili token nije aktivan");
                builder.setCancelable(true);
                builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Closes the fingerprint prompt. Only the biometric path publishes progress, and that
            // path is where fingerPrintDialog is set.
            fingerPrintDialog.dismiss();
        }
    }
}
