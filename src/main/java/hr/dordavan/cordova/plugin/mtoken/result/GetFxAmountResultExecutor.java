/*
 * Turns a two-amount entry result into a JSON reply. RESULT_OK sends STATUS OK with AMOUNT_FROM
 * and AMOUNT_TO, RESULT_DISMISS sends STATUS DISMISS, and both replies go through the success
 * callback.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFxAmountResultExecutor extends ResultExecutor
{
	@Override public void execute() throws JSONException, IOException
	{
		if (resultCode == KeyboardHelper.RESULT_OK)
		{
			executeAndCatch(() -> {
				// Each extra falls back to 0.0 on its own, so one side can read 0.0 while the
				// other holds the entered value.
				Double amountFrom = data.getDoubleExtra("AMOUNT_FROM", 0D);
				Double amountTo = data.getDoubleExtra("AMOUNT_TO", 0D);
				JSONObject root = new JSONObject();
				root.put("STATUS", "OK");
				root.put("AMOUNT_FROM", amountFrom);
				root.put("AMOUNT_TO", amountTo);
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
