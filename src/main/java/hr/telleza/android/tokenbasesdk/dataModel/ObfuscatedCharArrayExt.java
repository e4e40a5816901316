package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/*
 * Base of the hidden CharArrayExt values: __() is the empty base, each layer method wraps the
 * current value in a layer that appends its characters, toCharArrayExt() evaluates the whole.
 */
public class ObfuscatedCharArrayExt
{
	ObfuscatedCharArrayExt(byte unused)
	{
	}

	public static ObfuscatedCharArrayExt __()
	{
		return new ObfuscatedCharArrayExt((byte) 0);
	}

	public final ObfuscatedCharArrayExt e()
	{
		return new ExtWrapperFive(this, this);
	}

	public final ObfuscatedCharArrayExt n()
	{
		return new ExtWrapperFourteen(this, this);
	}

	/* The ExtWrapper layers override this, the InputTransform layers mapChar. */
	public SecureBuffer generate(char unused) throws TokenException
	{
		return mapChar(unused);
	}

	public SecureBuffer mapChar(char unused) throws TokenException
	{
		return new SecureBuffer(new ProtectedValue());
	}

	/* The evaluated value, or null. */
	public final SecureBuffer wrapWithLayerAa()
	{
		try
		{
			return generate('_');
		}
		catch(TokenException e)
		{
			return null;
		}
	}

	public final SecureBuffer getTransform()
	{
		return wrapWithLayerAa();
	}

	public final CharArrayExt toCharArrayExt()
	{
		return CharArrayExt.valueOf(wrapWithLayerAa());
	}
}
