/*
 * Opens the auth keyboard dialog for a push-message login, passing it the optional payload string
 * and the push-login request code. The dialog reports back to the plugin.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import hr.dordavan.cordova.plugin.mtoken.dialog.AuthKeyboardDialog;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Login by push message with pin Request
 */
public class LoginByPushMessageWithPinRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        String pushLogonPayload = null;
        // The payload stays null when the first argument is absent or JSON null, and the dialog
        // receives that null.
        if(!args.isNull(0)){
            pushLogonPayload = (String) args.get(0);
        }
        AuthKeyboardDialog fragment = new AuthKeyboardDialog();
        fragment.setPushLogonPayload(pushLogonPayload);
        fragment.setRequestCode(ResultFactory.REQUEST_CODE_LOGIN_BY_PUSH_MESSAGE_WITH_PIN);
        fragment.setDialogResultCallback(plugin);
        fragment.show(cordova.getActivity().getFragmentManager(), "AuthKeyboardDialog");
    }
}
