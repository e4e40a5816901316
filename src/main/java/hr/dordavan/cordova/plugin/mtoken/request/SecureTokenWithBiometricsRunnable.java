/*
 * Starts the auth keyboard activity in its secure-with-biometrics usage. The plugin receives the
 * outcome from Cordova under REQUEST_CODE_SECURE_TOKEN_WITH_BIOMETRICS, not through the callback
 * here.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import android.content.Intent;

import hr.dordavan.cordova.plugin.mtoken.activity.AuthKeyboardActivity;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Secure token with biometrics Request
 */
public class SecureTokenWithBiometricsRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        Intent i = new Intent(context,AuthKeyboardActivity.class);
        // This usage string selects the secure-with-biometrics flow in the shared activity.
        i.putExtra("ACTIVITY_USAGE", "SECURE_TOKEN_WITH_BIOMETRICS");
        cordova.startActivityForResult(plugin, i, ResultFactory.REQUEST_CODE_SECURE_TOKEN_WITH_BIOMETRICS);
    }
}
