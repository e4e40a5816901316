/*
 * Turns an amount-entry result into a JSON reply for the plugin callback. RESULT_OK sends STATUS
 * OK with the entered AMOUNT, RESULT_DISMISS sends STATUS DISMISS, and both replies go through
 * success.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAmountResultExecutor extends ResultExecutor
{
	@Override
	public void execute() throws JSONException, IOException
	{
		if (resultCode == KeyboardHelper.RESULT_OK)
		{
			executeAndCatch(() -> {
				// A missing AMOUNT extra reads as 0.0, so the reply then carries AMOUNT 0.0.
				Double amount = data.getDoubleExtra("AMOUNT", 0D);
				JSONObject root = new JSONObject();
				root.put("STATUS", "OK");
				root.put("AMOUNT", amount);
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
