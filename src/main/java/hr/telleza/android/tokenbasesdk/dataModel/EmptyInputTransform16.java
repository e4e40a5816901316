/*
 * Whatever character is passed in, mapChar returns the inner transform's apply result for a new
 * empty SecureBuffer with flag true, and recycles that empty buffer before the result goes back.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

final class EmptyInputTransform16 extends ObfuscatedCharArrayExt
{
	private ObfuscatedCharArrayExt inner;

	EmptyInputTransform16(ObfuscatedCharArrayExt next, ObfuscatedCharArrayExt inner)
	{
		super((byte) 0);
		this.inner = inner;
	}

	@Override
	public final SecureBuffer mapChar(char key) throws TokenException
	{
		SecureBuffer result;
		SecureBuffer secureBuffer = SecureBuffer.fromChars(new char[]{});

		result = inner.getTransform().apply(secureBuffer, true);

		secureBuffer.recycle();
		return result;
	}
}
