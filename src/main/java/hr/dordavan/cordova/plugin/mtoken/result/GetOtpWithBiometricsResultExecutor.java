/*
 * Reads the result of a biometric OTP request. On RESULT_OK the MTokenDataHolder stored in the
 * extras supplies STATUS, OTP, TOKEN_SERIAL and ERROR_DESC for a JSON reply. The reply is sent
 * through success only when the status is OK.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import android.os.Bundle;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.MTokenDataHolder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOtpWithBiometricsResultExecutor extends ResultExecutor
{
	@Override
	public void execute() throws JSONException, IOException
	{
		if (resultCode == KeyboardHelper.RESULT_OK)
		{
			executeAndCatch(() -> {
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					JSONObject root = new JSONObject();
					MTokenDataHolder mTokenDataHolder = (MTokenDataHolder) bundle.getSerializable("MTokenDataHolder");

					root.put("STATUS", mTokenDataHolder.getStatus());
					root.put("OTP", mTokenDataHolder.getOtp());
					root.put("TOKEN_SERIAL", mTokenDataHolder.getTokenSerial());
					root.put("ERROR_DESC", mTokenDataHolder.getErrorDesc());

					// Any other status, null included, sends the same JSON object to error, so the
					// caller sees ERROR_DESC in both cases.
					if("OK".equals(mTokenDataHolder.getStatus())) callbackContext.success(root);
					else callbackContext.error(root);
				}
			});
		}
	}
}
