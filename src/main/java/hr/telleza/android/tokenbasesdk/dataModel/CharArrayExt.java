package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/* The public form of a SecureBuffer: what the app hands in and gets back (PINs, codes, OTPs). */
public final class CharArrayExt
{
	private final SecureBuffer buffer;

	private CharArrayExt(SecureBuffer buffer)
	{
		this.buffer = buffer;
	}

	public static CharArrayExt valueOf(String text)
	{
		return valueOf(SecureBuffer.fromString(text));
	}

	public static CharArrayExt valueOf(SecureBuffer buffer)
	{
		return buffer == null ? null : new CharArrayExt(buffer);
	}

	public SecureBuffer toSecureBuffer()
	{
		return buffer;
	}

	public void recycle()
	{
		buffer.recycle();
	}

	/* 0 once recycled. */
	public int length()
	{
		try
		{
			return buffer.length();
		}
		catch(TokenException e)
		{
			return 0;
		}
	}

	/* A fresh copy for the caller to clear; empty once recycled. */
	public char[] getChars()
	{
		try
		{
			return buffer.getChars();
		}
		catch(TokenException e)
		{
			return new char[0];
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CharArrayExt && buffer.equals(((CharArrayExt) obj).buffer);
	}

	@Override
	public String toString()
	{
		return buffer.toString();
	}
}
