/*
 * Answers the dismiss-auth-dialog request: on RESULT_OK it sends an empty JSON object through the
 * success callback, and any other result code sends nothing back.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DismissAuthDialogResultExecutor extends ResultExecutor
{
	@Override
	public void execute() throws JSONException, IOException
	{
		if (resultCode == KeyboardHelper.RESULT_OK)
		{
			executeAndCatch(() -> {
				JSONObject root = new JSONObject();
				callbackContext.success(root);
			});
		}
	}
}
