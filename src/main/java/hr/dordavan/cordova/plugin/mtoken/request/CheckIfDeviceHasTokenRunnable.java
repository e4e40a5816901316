/*
 * Reports whether a token is installed. It replies synchronously with STATUS OK and
 * DEVICE_HAS_TOKEN, or with STATUS ERROR and ERROR_DESC when the helper throws TokenException.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.tokenbasesdk.exceptions.TokenExceptionCodes;
import hr.dordavan.cordova.plugin.mtoken.MTokenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if any token installed on device
 */
public class CheckIfDeviceHasTokenRunnable extends RequestRunnable {
    @Override
    public void execute() throws JSONException {
        try {
            boolean hasToken = MTokenHelper.hasToken(context);
            JSONObject returnObj = new JSONObject();
            returnObj.put("STATUS", "OK");
            returnObj.put("DEVICE_HAS_TOKEN", hasToken);
            callbackContext.success(returnObj);
        } catch (TokenException e) {
            JSONObject returnObj = new JSONObject();
            returnObj.put("STATUS", "ERROR");
            returnObj.put("ERROR_DESC", TokenExceptionCodes.getMessage(e.getCode()));
            callbackContext.error(returnObj);
        }
    }
}
