/*
 * Completes a push-message login after PIN entry. On RESULT_OK it takes the MTokenDataHolder from
 * the intent extras and passes its push-login payload to MTokenHelper.loginByPushMessageWithPin.
 * Status, OTP, token serial and error text from the returned holder form the JSON reply, which
 * goes to success when the status is OK and to error otherwise.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import android.os.Bundle;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.MTokenDataHolder;
import hr.dordavan.cordova.plugin.mtoken.MTokenHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByPushMessageWithPinResultExecutor extends ResultExecutor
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

					// The returned holder replaces the one from the intent, so the reply reflects
					// the login call and not the activity's own result.
					mTokenDataHolder = MTokenHelper.loginByPushMessageWithPin(mTokenDataHolder.getPayloadForPushLogin());

					root.put("STATUS", mTokenDataHolder.getStatus());
					root.put("OTP", mTokenDataHolder.getOtp());
					root.put("TOKEN_SERIAL", mTokenDataHolder.getTokenSerial());
					root.put("ERROR_DESC", mTokenDataHolder.getErrorDesc());

					if("OK".equals(mTokenDataHolder.getStatus())) callbackContext.success(root);
					else callbackContext.error(root);
				}
			});
		}
	}
}
