/*
 * Maps the request code of a finished activity to the ResultExecutor subclass that parses it, and
 * builds a ready executor for that result. The static block fills a HashMap once, at class load.
 * getResultExecutor looks up the class, creates it through its no-argument constructor and sets
 * the package-private fields that the executor reads. Several codes share NonValueResultExecutor
 * because they report only status and error text.
 */
package hr.dordavan.cordova.plugin.mtoken.result;

import android.content.Intent;

import hr.dordavan.cordova.plugin.mtoken.MTokenCordovaPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;

public class ResultFactory
{
	/**
	 * Request codes identifying which request an activity result belongs to; each one is mapped
	 * below to the executor that parses it.
	 */
	public static final int REQUEST_CODE_GET_OTP = 1;
	public static final int REQUEST_CODE_GET_AMOUNT = 2;
	public static final int REQUEST_CODE_GET_IBAN = 3;
	public static final int REQUEST_CODE_GET_REFERENCE_NUMBER = 4;
	public static final int REQUEST_CODE_CHANGE_PIN = 5;
	public static final int REQUEST_CODE_FX_GET_AMOUNT = 6;
	public static final int REQUEST_CODE_SECURE_TOKEN_WITH_BIOMETRICS = 7;
	public static final int REQUEST_CODE_REMOVE_TOKEN_BIOMETRICS_SECURITY = 8;
	public static final int REQUEST_CODE_DISMISS_AUTH_DIALOG = 9;
	public static final int REQUEST_CODE_GET_OTP_WITH_BIOMETRICS = 10;
	public static final int REQUEST_CODE_LOGIN_BY_PUSH_MESSAGE_WITH_PIN = 11;

	/**
	 * Keys are the request code constants. The map is written only in the static block below and
	 * read by getResultExecutor.
	 */
	private static final Map<Integer, Class<? extends ResultExecutor>> requestCodeToResultExecutor;

	static
	{
		requestCodeToResultExecutor = new HashMap<>();

		// A code has to be entered here for getResultExecutor to find an executor class. Codes 5,
		// 7 and 8 all map to NonValueResultExecutor.
		requestCodeToResultExecutor.put(REQUEST_CODE_GET_OTP, GetOtpResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_LOGIN_BY_PUSH_MESSAGE_WITH_PIN, LoginByPushMessageWithPinResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_GET_AMOUNT, GetAmountResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_GET_IBAN, GetIbanResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_GET_REFERENCE_NUMBER, GetReferenceNumberResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_CHANGE_PIN, NonValueResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_FX_GET_AMOUNT, GetFxAmountResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_SECURE_TOKEN_WITH_BIOMETRICS, NonValueResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_REMOVE_TOKEN_BIOMETRICS_SECURITY, NonValueResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_DISMISS_AUTH_DIALOG, DismissAuthDialogResultExecutor.class);
		requestCodeToResultExecutor.put(REQUEST_CODE_GET_OTP_WITH_BIOMETRICS, GetOtpWithBiometricsResultExecutor.class);
	}

	public static ResultExecutor getResultExecutor(int requestCode, int resultCode, CallbackContext callbackContext, MTokenCordovaPlugin plugin, Intent data) throws IllegalAccessException, InstantiationException
	{
		Class<? extends ResultExecutor> objectClass = requestCodeToResultExecutor.get(requestCode);
		// Class.newInstance needs an accessible no-argument constructor, which each mapped
		// executor has implicitly. A fresh instance for each result keeps the fields of one result
		// out of the next.
		ResultExecutor resultExecutor = objectClass.newInstance();

		// These fields are set before the executor runs, because execute reads resultCode, data
		// and callbackContext directly.
		resultExecutor.resultCode = resultCode;
		resultExecutor.data = data;
		resultExecutor.callbackContext = callbackContext;
		resultExecutor.plugin = plugin;

		return resultExecutor;
	}
}
