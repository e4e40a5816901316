/*
 * Keeps text only in a ProtectedValue, never in a String field. Each read decrypts the value with
 * CryptoUtils.plainCipher() and decodes the UTF-8 bytes into a new char array, and the operations
 * zero those temporary arrays in finally blocks. New buffers come from wrap, which encodes chars
 * back to UTF-8; concat, substring, toLowerCase and pad all build their result through it.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.CryptoUtils;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/* A text value, held as UTF-8 bytes inside a ProtectedValue. */
public class SecureBuffer
{
	/**
	 * The only state. pad replaces it and clear recycles it. It is null only if the constructor
	 * was given null, and then getChars throws code 11.
	 */
	private ProtectedValue value;

	public SecureBuffer() throws TokenException
	{
		this(new ProtectedValue());
	}

	public SecureBuffer(ProtectedValue value)
	{
		this.value = value;
	}

	/* Copies the chars: callers wipe their array afterwards. */
	public static SecureBuffer wrap(char[] chars) throws TokenException
	{
		ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		// The encoder's backing array can be longer than its content, so only position..limit is
		// copied. Both arrays are zeroed in finally whether or not the ProtectedValue is built,
		// and the caller's chars are left untouched.
		byte[] bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
		try
		{
			return new SecureBuffer(new ProtectedValue(bytes));
		}
		finally
		{
			ProtectedValue.clear(bytes);
			ProtectedValue.clear(encoded.array());
		}
	}

	public static SecureBuffer fromChars(char[] chars) throws TokenException
	{
		return wrap(chars);
	}

	public static SecureBuffer of(char[] chars) throws TokenException
	{
		return wrap(chars);
	}

	/* null for null input (or when no value can be made). */
	public static SecureBuffer fromString(String text)
	{
		try
		{
			return text == null ? null : wrap(text.toCharArray());
		}
		catch(TokenException e)
		{
			return null;
		}
	}

	public static SecureBuffer of(String text)
	{
		return fromString(text);
	}

	public static void clearChars(char[] chars)
	{
		fill(chars, (char) 0);
	}

	public static void fill(char[] chars, char filler)
	{
		if(chars != null)
		{
			Arrays.fill(chars, filler);
		}
	}

	public void clear()
	{
		if(value != null)
		{
			value.recycle();
		}
	}

	public void recycle()
	{
		clear();
	}

	/* A new buffer holding this value followed by the other; with clearThis this one is cleared. */
	public SecureBuffer concat(SecureBuffer other, boolean clearThis) throws TokenException
	{
		char[] first = getChars();
		char[] second = other.getChars();
		// Example: "ab" and "cd" give the four-char array "abcd".
		char[] both = new char[first.length + second.length];
		try
		{
			System.arraycopy(first, 0, both, 0, first.length);
			System.arraycopy(second, 0, both, first.length, second.length);
			return wrap(both);
		}
		finally
		{
			clearChars(first);
			clearChars(second);
			clearChars(both);
			// Runs in finally, so with clearThis this buffer is recycled even when wrap throws.
			if(clearThis)
			{
				clear();
			}
		}
	}

	public SecureBuffer derive(SecureBuffer other, boolean clearThis) throws TokenException
	{
		return concat(other, clearThis);
	}

	public SecureBuffer apply(SecureBuffer other, boolean clearThis) throws TokenException
	{
		return concat(other, clearThis);
	}

	/* A fresh copy each time: callers wipe it. */
	public char[] getChars() throws TokenException
	{
		if(value == null)
		{
			throw new TokenException(11);
		}
		return BiometricAuthenticator.decodeUtf8(value.decrypt(CryptoUtils.plainCipher(), null));
	}

	public ProtectedValue getValue()
	{
		return value;
	}

	public ProtectedValue toProtectedValue()
	{
		return value;
	}

	public ProtectedValue getKey()
	{
		return value;
	}

	public ProtectedValue getId()
	{
		return value;
	}

	public ProtectedValue key()
	{
		return value;
	}

	public int length() throws TokenException
	{
		char[] chars = getChars();
		clearChars(chars);
		// Counts UTF-16 chars, not UTF-8 bytes: "é" is stored as two bytes but gives 1. Zeroing
		// keeps the array's length, so the return value is still correct.
		return chars.length;
	}

	public char charAt(int index) throws TokenException
	{
		char[] chars = getChars();
		try
		{
			// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException, and the copy is
			// still zeroed.
			return chars[index];
		}
		finally
		{
			clearChars(chars);
		}
	}

	public int indexOf(char c) throws TokenException
	{
		return indexOf(c, 0);
	}

	public int indexOf(char c, int from) throws TokenException
	{
		char[] chars = getChars();
		try
		{
			// A negative from is treated as 0; a from at or past the end skips the loop and gives
			// -1.
			for(int i=Math.max(0, from); i<chars.length; i++)
			{
				if(chars[i] == c)
				{
					return i;
				}
			}
			return -1;
		}
		finally
		{
			clearChars(chars);
		}
	}

	public int lastIndexOf(char c) throws TokenException
	{
		char[] chars = getChars();
		try
		{
			for(int i=chars.length-1; i>=0; i--)
			{
				if(chars[i] == c)
				{
					return i;
				}
			}
			return -1;
		}
		finally
		{
			clearChars(chars);
		}
	}

	public SecureBuffer substring(int begin, int end) throws TokenException
	{
		char[] chars = getChars();
		// begin is inclusive and end exclusive, as in String.substring: "abcdef" with 1 and 3
		// gives "bc". Bad bounds zero the copy and throw code 10.
		if(begin < 0 || end > chars.length || begin > end)
		{
			clearChars(chars);
			throw new TokenException(10);
		}
		char[] part = Arrays.copyOfRange(chars, begin, end);
		try
		{
			return wrap(part);
		}
		finally
		{
			clearChars(chars);
			clearChars(part);
		}
	}

	public SecureBuffer toLowerCase() throws TokenException
	{
		char[] chars = getChars();
		try
		{
			for(int i=0; i<chars.length; i++)
			{
				// Character.toLowerCase works per char, so locale is ignored and the length never
				// changes; the decrypted copy is changed in place and then wrapped.
				chars[i] = Character.toLowerCase(chars[i]);
			}
			return wrap(chars);
		}
		finally
		{
			clearChars(chars);
		}
	}

	public boolean contains(SecureBuffer needle) throws TokenException
	{
		return value.contains(needle == null ? null : needle.value);
	}

	/* Puts count times the filler in front of this value. */
	public void pad(char filler, int count) throws TokenException
	{
		char[] filling = new char[Math.max(0, count)];
		fill(filling, filler);
		// concat with true recycles the temporary filler buffer, not this one, and it must read
		// this value before the clear() below. Example: '0' and 3 on "42" give "00042".
		SecureBuffer padded = wrap(filling).concat(this, true);
		clearChars(filling);
		clear();
		value = padded.value;
	}

	/* Compares values; takes a SecureBuffer or a ProtectedValue. */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof SecureBuffer)
		{
			// Unwrapping lets a SecureBuffer compare equal to a bare ProtectedValue that
			// ProtectedValue.equals accepts; a buffer whose value is null is never equal to
			// anything.
			obj = ((SecureBuffer) obj).value;
		}
		return value != null && value.equals(obj);
	}

	@Override
	public String toString()
	{
		try
		{
			char[] chars = getChars();
			String text = new String(chars);
			clearChars(chars);
			return text;
		}
		catch(TokenException e)
		{
			// Any TokenException from reading the value, including code 11 for a null value, gives
			// an empty string.
			return "";
		}
	}
}
