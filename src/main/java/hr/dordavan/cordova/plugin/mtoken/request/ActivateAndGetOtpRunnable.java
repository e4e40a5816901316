/*
 * Launches the activation keyboard activity for the plugin. Cordova routes the result back to the
 * plugin under REQUEST_CODE_GET_OTP, and nothing is sent to the callback here.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import android.content.Intent;

import hr.dordavan.cordova.plugin.mtoken.activity.ActivationKeyboardActivity;
import hr.dordavan.cordova.plugin.mtoken.result.ResultFactory;

import java.io.IOException;

import org.json.JSONException;

/**
 * Activate app and get OTP Request
 */
public class ActivateAndGetOtpRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {

        Intent i = new Intent(context, ActivationKeyboardActivity.class);
        cordova.startActivityForResult(plugin, i, ResultFactory.REQUEST_CODE_GET_OTP);

    }
}
