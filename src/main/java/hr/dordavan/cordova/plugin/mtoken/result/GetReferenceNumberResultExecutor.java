/*
 * Turns a reference-number result into a JSON reply. RESULT_OK sends STATUS OK with the MODEL and
 * CALL_NUMBER strings, RESULT_DISMISS sends STATUS DISMISS, and both replies go through the
 * success callback.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReferenceNumberResultExecutor extends ResultExecutor
{
	@Override
	public void execute() throws JSONException, IOException
	{
		if (resultCode == KeyboardHelper.RESULT_OK)
		{
			executeAndCatch(() -> {
				// Both extras are read as strings. One that is absent comes back null, and
				// JSONObject.put leaves its key out of the reply.
				String model = data.getStringExtra("MODEL");
				String callNumber = data.getStringExtra("CALL_NUMBER");
				JSONObject root = new JSONObject();
				root.put("STATUS", "OK");
				root.put("MODEL", model);
				root.put("CALL_NUMBER", callNumber);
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
