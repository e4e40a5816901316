/*
 * Serves the requests that return no value, which the factory maps to this class for PIN change
 * and for adding or removing biometric security. On RESULT_OK it reads MTokenDataHolder from the
 * extras and replies with only its STATUS and ERROR_DESC.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import android.os.Bundle;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.MTokenDataHolder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NonValueResultExecutor extends ResultExecutor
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
					root.put("ERROR_DESC", mTokenDataHolder.getErrorDesc());

					// Success is sent only for status OK. Any other status, including null, sends
					// the same object as an error.
					if("OK".equals(mTokenDataHolder.getStatus())) callbackContext.success(root);
					else callbackContext.error(root);
				}
			});
		}
	}
}
