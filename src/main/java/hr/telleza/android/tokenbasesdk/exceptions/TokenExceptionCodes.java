/*
 * A static lookup only: getMessage maps an int to fixed English text with one switch.
 * TokenException calls it whenever it is built without an explicit message, so every code, listed
 * or not, gets a non-null message.
 */
package hr.telleza.android.tokenbasesdk.exceptions;

/* The plain text for each TokenException code; codes passed on from the token-management server get a generic text. */
public final class TokenExceptionCodes
{
	/**
	 * Private and empty, so the class is used only through the static getMessage.
	 */
	private TokenExceptionCodes()
	{
	}

	public static String getMessage(int code)
	{
		switch(code)
		{
			case 0: return "Invalid token data received from the activation server";
			// Codes 10 and 11 are the ones SecureBuffer throws, for bad substring bounds and for a
			// null value.
			case 9: return "Slot not found";
			case 10: return "Value has the wrong size";
			case 11: return "Value has been cleared";
			case 12: return "Value is not a number";
			case 15: return "No cipher for this attribute kind";
			case 16: return "PIN is required";
			case 17: return "Cipher selector is closed";
			case 18: return "Cipher is not initialised";
			case 19: return "Token storage is missing";
			case 21: return "Random generator is not available";
			case 24: return "Attribute already exists";
			case 25: return "Attribute kind is missing";
			case 26: return "Attribute set is locked";
			case 27: return "Token activation failed";
			case 33: return "Token could not be verified on the server";
			// Negative codes start here. The text for -1 is separate from the default branch,
			// which handles codes that have no case.
			case -1: return "General error";
			case -2: return "Token is not available (released or removed)";
			case -3: return "Token is not loaded";
			case -5: return "A token with this name already exists";
			case -6: return "Token does not exist";
			case -8: return "Invalid application name";
			case -9: return "Token backup could not be completed";
			case -10: return "Invalid token name";
			case -31: return "Required algorithm is not available";
			case -32: return "Cipher could not be initialised or data could not be decrypted";
			case -35: return "Data could not be encrypted with the keystore key";
			case -36: return "Data could not be decrypted with the keystore key";
			case -100: return "Encryption or decryption failed";
			case -101: return "Fingerprint permission is not granted";
			case -102: return "Fingerprint hardware is not available";
			case -103: return "No fingerprints are enrolled";
			case -104: return "Biometrics are not available";
			case -105: return "Fingerprint is not supported on this Android version";
			case -106: return "Token is not secured with biometrics";
			case -107: return "Token is already secured with biometrics";
			case -108: return "Token is secured with biometrics, or its biometric data could not be removed";
			case -109: return "Token is not secured with advanced biometrics";
			case -110: return "Token is already secured with advanced biometrics";
			case -111: return "Token is secured with advanced biometrics";
			case -115: return "Fingerprint not recognised";
			case -118: return "Device has no secure screen lock";
			case -119: return "Fingerprint authentication cancelled";
			case -123: return "Biometric key could not be created or used";
			case -124: return "Biometric key is no longer valid";
			case -125: return "Too many fingerprint attempts, try again later";
			case -126: return "Invalid authentication validity period";
			case -127: return "Recovery key is missing";
			case -128: return "Access token could not be obtained";
			case -129: return "Recovery secret could not be decrypted";
			case -130: return "Token is not a backup token";
			case -133: return "SDK is not initialised";
			case -134: return "Licence check failed";
			case -135: return "Invalid notification";
			case -140: return "Server could not be reached";
			case -141: return "No trusted certificates or keys given for pinning";
			// Any code without a case ends up here, so 42 gives "Error 42" and -4 gives "Error
			// -4"; the method never returns null.
			default: return "Error " + code;
		}
	}
}
