/*
 * Starts the auth keyboard activity in its remove-biometrics usage. Cordova returns the activity's
 * result to the plugin tagged with REQUEST_CODE_REMOVE_TOKEN_BIOMETRICS_SECURITY, and no callback
 * reply is made here.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import android.content.Intent;

import hr.dordavan.cordova.plugin.mtoken.activity.AuthKeyboardActivity;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Remove token security biometrics Request
 */
public class RemoveTokenBiometricsSecurityRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {

        Intent i = new Intent(context,AuthKeyboardActivity.class);
        i.putExtra("ACTIVITY_USAGE", "REMOVE_TOKEN_BIOMETRICS_SECURITY");
        cordova.startActivityForResult(plugin, i, ResultFactory.REQUEST_CODE_REMOVE_TOKEN_BIOMETRICS_SECURITY);

    }
}
