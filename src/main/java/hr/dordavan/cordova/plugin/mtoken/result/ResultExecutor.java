/*
 * Base class for the result executors. The factory fills resultCode, data, callbackContext and
 * plugin, and then run calls the subclass's execute.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import android.content.Intent;

import hr.dordavan.cordova.plugin.mtoken.ExecuteMethod;
import hr.dordavan.cordova.plugin.mtoken.MTokenCordovaPlugin;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;

public abstract class ResultExecutor implements Runnable
{
	int resultCode;
	Intent data;
	CallbackContext callbackContext;

	MTokenCordovaPlugin plugin;

	/**
	 * Any exception from the given block becomes an error callback with the text Unexpected error,
	 * so the caller still gets an answer.
	 */
	protected void executeAndCatch(ExecuteMethod executeMethod)
	{
		try
		{
			executeMethod.execute();
		}
		catch (Exception e)
		{
			callbackContext.error("Unexpected error");
		}
	}

	@Override
	public void run()
	{
		// JSON and IO exceptions that escape execute are only printed, because run cannot throw
		// checked exceptions.
		try
		{
			execute();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public abstract void execute() throws JSONException, IOException;
}
