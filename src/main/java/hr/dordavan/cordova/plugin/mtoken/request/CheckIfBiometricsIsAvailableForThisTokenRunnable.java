/*
 * Answers synchronously whether biometrics are set up for the current token. It replies to the
 * callback with a JSON object carrying STATUS plus either the flag or an error text.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.tokenbasesdk.exceptions.TokenExceptionCodes;
import hr.dordavan.cordova.plugin.mtoken.MTokenHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if biometrics is available for token on device
 * Calls the callbackContext directly without dialog fragment
 */
public class CheckIfBiometricsIsAvailableForThisTokenRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        try {
            boolean biometricsAvailableForToken = MTokenHelper.isBiometricsAvailableForThisToken();
            JSONObject returnObj = new JSONObject();
            returnObj.put("STATUS", "OK");
            returnObj.put("DEVICE_HAS_BIOMETRICS_FOR_THIS_TOKEN", biometricsAvailableForToken);
            callbackContext.success(returnObj);
        } catch (TokenException e) {

            JSONObject returnObj = new JSONObject();
            returnObj.put("STATUS", "ERROR");
            // Only TokenException gets this structured reply, with the text looked up from its
            // code. Other exceptions, including a JSONException thrown inside this block, reach
            // run() and produce the plain "Unexpected error" string.
            returnObj.put("ERROR_DESC", TokenExceptionCodes.getMessage(e.getCode()));
            callbackContext.error(returnObj);

        }
    }

}
