package hr.telleza.android.tokenbasesdk.exceptions;

public final class TokenExceptionCodes
{
	private TokenExceptionCodes()
	{
	}

	public static String getMessage(int code)
	{
		switch(code)
		{
			default: return "Error " + code;
		}
	}
}
