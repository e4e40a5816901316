package hr.dordavan.cordova.plugin.mtoken.request;

import hr.dordavan.cordova.plugin.mtoken.dialog.AuthKeyboardDialog;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Generate OTP with biometrics Request
 * Opens the auth keyboard dialog fragment in mode for biometrics auth
 */
public class GetOtpWithBiometricsRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        AuthKeyboardDialog fragment = new AuthKeyboardDialog();
        // Request code 10 puts the dialog in biometric mode. The plain OTP flow leaves the code
        // unset.
        fragment.setRequestCode(ResultFactory.REQUEST_CODE_GET_OTP_WITH_BIOMETRICS);
        fragment.setDialogResultCallback(plugin);
        fragment.show(cordova.getActivity().getFragmentManager(), "AuthKeyboardDialog");
    }
}
