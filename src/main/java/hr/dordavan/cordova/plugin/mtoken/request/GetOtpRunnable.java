package hr.dordavan.cordova.plugin.mtoken.request;

import hr.dordavan.cordova.plugin.mtoken.dialog.AuthKeyboardDialog;

import java.io.IOException;

import org.json.JSONException;

/**
 * Generate OTP Request
 * Opens the auth keyboard dialog fragment
 */
public class GetOtpRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        // No request code is set here, so the dialog keeps its default. The biometric and
        // push-login flows set 10 and 11.
        AuthKeyboardDialog fragment = new AuthKeyboardDialog();
        fragment.setDialogResultCallback(plugin);
        fragment.show(cordova.getActivity().getFragmentManager(), "AuthKeyboardDialog");
    }
}
