/*
 * Answers synchronously whether the device supports biometrics. On success it sends STATUS OK with
 * DEVICE_HAS_BIOMETRICS; on a TokenException it sends STATUS ERROR with ERROR_DESC.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.tokenbasesdk.exceptions.TokenExceptionCodes;
import hr.dordavan.cordova.plugin.mtoken.MTokenHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if biometrics is available on device
 * Calls the callbackContext directly without dialog fragment
 */
public class CheckIfBiometricsIsAvailableRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        try {
            // This query takes the context, unlike the per-token check, which takes no arguments.
            boolean biometricsAvailable = MTokenHelper.isBiometricsAvailable(context);
            JSONObject returnObj = new JSONObject();
            returnObj.put("STATUS", "OK");
            returnObj.put("DEVICE_HAS_BIOMETRICS", biometricsAvailable);
            callbackContext.success(returnObj);
        } catch (TokenException e) {

            JSONObject returnObj = new JSONObject();
            returnObj.put("STATUS", "ERROR");
            returnObj.put("ERROR_DESC", TokenExceptionCodes.getMessage(e.getCode()));
            // The error object goes through error(), so the JavaScript side receives it on its
            // failure path.
            callbackContext.error(returnObj);

        }
    }

}
