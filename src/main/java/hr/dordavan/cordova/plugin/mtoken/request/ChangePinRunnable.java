/*
 * Starts the auth keyboard activity for a PIN change. The plugin receives the outcome from Cordova
 * under REQUEST_CODE_CHANGE_PIN.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import android.content.Intent;

import hr.dordavan.cordova.plugin.mtoken.activity.AuthKeyboardActivity;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Change pin Request
 */
public class ChangePinRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {

        Intent i = new Intent(context,AuthKeyboardActivity.class);
        // The same activity also serves the biometric secure and remove flows, and this usage
        // extra selects the PIN-change path.
        i.putExtra("ACTIVITY_USAGE", "ENTER_CURRENT_PIN_TO_CHANGE_PIN");
        cordova.startActivityForResult(plugin, i, ResultFactory.REQUEST_CODE_CHANGE_PIN);

    }
}
