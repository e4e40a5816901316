/*
 * Checked exception carrying an integer code that getCode returns. The constructors without a
 * message take their text from TokenExceptionCodes.getMessage, and all of them delegate to the
 * four-argument constructor.
 */
package hr.telleza.android.tokenbasesdk.exceptions;

public class TokenException extends Exception
{
	private final int code;

	public TokenException(int code)
	{
		this(code, TokenExceptionCodes.getMessage(code), null);
	}

	public TokenException(int code, Throwable cause)
	{
		this(code, TokenExceptionCodes.getMessage(code), cause);
	}

	public TokenException(int code, String message)
	{
		this(code, message, null);
	}

	public TokenException(int code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
