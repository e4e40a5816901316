/*
 * Turns an IBAN-entry result into a JSON reply. RESULT_OK sends STATUS OK with the IBAN string,
 * RESULT_DISMISS sends STATUS DISMISS, and both replies go through the success callback.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIbanResultExecutor extends ResultExecutor
{
	@Override
	public void execute() throws JSONException, IOException
	{
		if (resultCode == KeyboardHelper.RESULT_OK)
		{
			executeAndCatch(() -> {
				// An absent extra yields null, and JSONObject.put with null drops the key, which
				// leaves the reply with STATUS only.
				String iban = data.getStringExtra("IBAN");
				JSONObject root = new JSONObject();
				root.put("STATUS", "OK");
				root.put("IBAN", iban);
				callbackContext.success(root);
			});
		}
		else if (resultCode == KeyboardHelper.RESULT_DISMISS)
		{
			executeAndCatch(() -> {
				JSONObject root = new JSONObject();
				root.put("STATUS", "DISMISS");
				callbackContext.success(root);
			});
		}
	}
}
