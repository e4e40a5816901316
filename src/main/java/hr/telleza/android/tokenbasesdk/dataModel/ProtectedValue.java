/*
 * Keeps a byte value only as ciphertext, encrypted by a lazily created static TokenCipher under
 * one random 32-byte key that every instance shares, so any instance can decrypt another's.
 * Factories pack ints and longs big-endian and booleans as one byte, while set and decrypt move a
 * value in from, or out to, a caller-supplied TokenCipher and digest key. Readers decrypt into a
 * temporary array and zero-fill it in a finally block. After recycle wipes the ciphertext,
 * contains, decrypt, increment and the typed getters throw TokenException(11) until set stores a
 * new value.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.SecureRandomGenerator;
import hr.telleza.android.integrity.TokenCipher;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class ProtectedValue
{
	/**
	 * Created on the first construction and used only to fill the shared key.
	 */
	private static SecureRandom random;
	private static TokenCipher cipher;
	/**
	 * Filled once from random and never replaced, which is what lets equals and contains decrypt
	 * both sides with it.
	 */
	private static byte[] key;

	private byte[] encrypted;
	private boolean recycled = false;

	public ProtectedValue() throws TokenException
	{
		this(new byte[0]);
	}

	/* The value is only held encrypted under a random key shared by all instances. */
	public ProtectedValue(byte[] value) throws TokenException
	{
		// The statics are filled in this order because key is drawn from random.
		if(random == null)
		{
			try
			{
				random = SecureRandom.getInstance("SHA1PRNG");
			}
			catch(NoSuchAlgorithmException e)
			{
				// A missing SHA1PRNG provider surfaces as TokenException(-1).
				throw new TokenException(-1);
			}
		}

		if(cipher == null)
		{
			cipher = new SecureRandomGenerator();
		}

		if(key == null)
		{
			key = new byte[32];
			random.nextBytes(key);
		}

		// The caller's array is not cleared here, so wiping that plaintext stays the caller's job.
		encrypted = cipher.encrypt(value, key);
		recycled = false;
	}

	/**
	 * Packs big-endian by writing the low byte into the last slot and shifting right: 0x01020304
	 * gives {1,2,3,4}, and -1 gives four 0xff bytes. Returns null instead of throwing when
	 * construction fails.
	 */
	public static ProtectedValue ofInt(int value)
	{
		ProtectedValue result = null;

		try
		{
			byte[] byteValue = new byte[4];
			for(int i=byteValue.length-1; i>=0; i--)
			{
				byteValue[i] = (byte)(value&0xff);
				value = value >> 8;
			}

			result = new ProtectedValue(byteValue);
		}
		catch(TokenException e)
		{
		}

		return result;
	}

	/**
	 * Same big-endian packing over eight bytes, but a construction failure propagates.
	 */
	public static ProtectedValue ofLong(long value) throws TokenException
	{
		byte[] byteValue = new byte[8];
		for(int i=byteValue.length-1; i>=0; i--)
		{
			byteValue[i] = (byte)(value&0xff);
			value = value >> 8;
		}

		return new ProtectedValue(byteValue);
	}

	public static ProtectedValue ofBoolean(boolean value) throws TokenException
	{
		return new ProtectedValue(new byte[]{(byte)(value?1:0)});
	}

	/**
	 * Zero-fills in place; null is ignored, so finally blocks can pass arrays that were never
	 * assigned.
	 */
	public static void clear(byte[] value)
	{
		if(value!=null)
		{
			for(int i=0; i<value.length; i++)
			{
				value[i] = (byte)0x00;
			}
		}
	}

	/**
	 * Any failure while decrypting or decoding yields an empty string.
	 */
	private String asString()
	{
		String result = "";

		try
		{
			result = new String(BiometricAuthenticator.decodeUtf8(cipher.decrypt(encrypted, key)));
		}
		catch(Exception e)
		{
		}

		return result;
	}

	public final void set(byte[] value, TokenCipher transform) throws TokenException
	{
		set(value, transform, null);
	}

	/**
	 * A null digest key becomes the one-byte array {0}, so both overloads treat null alike.
	 * Storing a value also clears recycled, which makes a recycled instance usable again.
	 */
	public final void set(byte[] value, TokenCipher transform, byte[] digestKey) throws TokenException
	{
		if(digestKey == null)
		{
			digestKey = new byte[]{0};
		}

		clear(encrypted);

		// transform.decrypt turns the caller's form into plaintext, which is re-encrypted under
		// the shared key and then zeroed in finally.
		byte[] transformed = transform.decrypt(value, digestKey);
		try
		{
			encrypted = cipher.encrypt(transformed, key);
			recycled = false;
		}
		finally
		{
			clear(transformed);
		}
	}

	public final boolean isRecycled()
	{
		return recycled;
	}

	/**
	 * Checks run in order: a recycled side throws TokenException(11), no own ciphertext gives
	 * false, a null needle or needle ciphertext gives true, and a longer needle ciphertext gives
	 * false without decrypting. Otherwise both are decrypted and scanned; haystack {1,2,3} with
	 * needle {2,3} matches at i=1, and an empty needle matches at i=0.
	 */
	public final boolean contains(ProtectedValue needle) throws TokenException
	{
		boolean result = false;

		byte[] haystackDecrypted = null;
		byte[] needleDecrypted = null;
		try
		{

			if(recycled || (needle != null && needle.recycled))
			{
				throw new TokenException(11);
			}
			else if(encrypted == null)
			{
				return false;
			}
			else if(needle == null || needle.encrypted == null)
			{
				return true;
			}
			else if(encrypted.length < needle.encrypted.length)
			{
				return false;
			}

			haystackDecrypted = cipher.decrypt(encrypted, key);
			needleDecrypted = cipher.decrypt(needle.encrypted, key);

			// Naive substring search over the decrypted bytes.
			for(int i=0; i<=haystackDecrypted.length-needleDecrypted.length; i++)
			{
				boolean match=true;
				for(int j=0; j<needleDecrypted.length; j++)
				{
					if(haystackDecrypted[i+j] != needleDecrypted[j])
					{
						match = false;
						break;
					}
				}

				if(match)
				{
					result = true;
					break;
				}
			}

		}
		finally
		{
			clear(haystackDecrypted);
			clear(needleDecrypted);
		}

		return result;
	}

	/**
	 * Runs opposite to set: the plaintext goes through transform.encrypt with the digest key,
	 * which defaults to {0}, and the plaintext copy is zeroed even if encrypt throws.
	 */
	public final byte[] decrypt(TokenCipher transform, byte[] digestKey) throws TokenException
	{
		if(recycled)
		{
			throw new TokenException(11);
		}

		if(digestKey == null)
		{
			digestKey = new byte[]{0};
		}

		byte[] decrypted = cipher.decrypt(encrypted, key);
		try
		{
			return transform.encrypt(decrypted, digestKey);
		}
		finally
		{
			clear(decrypted);
		}
	}

	/**
	 * No recycled check; a recycled instance has no ciphertext and reports 0.
	 */
	public final int length() throws TokenException
	{
		int result = 0;

		if(encrypted != null)
		{
			byte[] decrypted = cipher.decrypt(encrypted, key);

			try
			{
				if(decrypted != null)
				{
					result = decrypted.length;
				}
			}
			finally
			{
				clear(decrypted);
			}
		}

		return result;
	}

	public final void recycle()
	{
		if(encrypted != null)
		{
			clear(encrypted);
			encrypted = null;
		}
		recycled = true;
	}

	public final void increment() throws TokenException
	{
		if(recycled)
		{
			throw new TokenException(11);
		}

		if(encrypted != null)
		{
			byte[] decrypted = cipher.decrypt(encrypted, key);
			try
			{
				// Big-endian increment with carry: {0x00,0xff} becomes {0x01,0x00}, all 0xff bytes
				// wrap to all zeros, and an empty value stays empty.
				for(int i=decrypted.length-1; i>=0; i--)
				{
					if(decrypted[i] != ((byte)0xff))
					{
						decrypted[i]++;
						break;
					}
					else
					{
						decrypted[i] = 0;
					}
				}

				clear(encrypted);
				encrypted = cipher.encrypt(decrypted, key);
			}
			finally
			{
				clear(decrypted);
			}
		}
	}

	/**
	 * Needs exactly four plaintext bytes, else TokenException(10), and reverses ofInt: {1,2,3,4}
	 * gives 0x01020304.
	 */
	public final int intValue() throws TokenException
	{
		int result = 0;

		if(recycled || encrypted == null)
		{
			throw new TokenException(11);
		}

		byte[] decrypted = cipher.decrypt(encrypted, key);
		try
		{
			if(decrypted == null || decrypted.length != 4)
			{
				throw new TokenException(10);
			}

			for(int i=0; i<decrypted.length; i++)
			{
				result <<= 8;
				result |= (int)(decrypted[i]&0xff);
			}
		}
		finally
		{
			clear(decrypted);
		}

		return result;
	}

	/**
	 * A recycled side gives false, even when an instance is compared with itself. Two missing
	 * ciphertexts are equal and one missing is not. Unequal ciphertext lengths give false without
	 * decrypting; otherwise plaintexts are compared byte by byte, and a decryption failure counts
	 * as unequal.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		boolean result = false;

		if((obj != null) && (obj instanceof ProtectedValue))
		{
			ProtectedValue otherProtectedValue = (ProtectedValue) obj;
			if(recycled || otherProtectedValue.recycled){}
			else if((encrypted == null) && (otherProtectedValue.encrypted == null))
			{
				result = true;
			}
			else if((encrypted != null) && (otherProtectedValue.encrypted != null))
			{
				if(encrypted.length!=otherProtectedValue.encrypted.length){}
				else
				{
					byte[] decrypted = null;
					byte[] otherDecrypted = null;
					boolean eq = true;
					try
					{
						decrypted = cipher.decrypt(encrypted, key);
						otherDecrypted = cipher.decrypt(otherProtectedValue.encrypted, key);

						if(decrypted.length != otherDecrypted.length)
						{
							eq = false;
						}
						else
						{
							for(int i=0; i<decrypted.length; i++)
							{
								if(decrypted[i] != otherDecrypted[i])
								{
									eq = false;
									break;
								}
							}
						}
					}
					catch(TokenException e)
					{
						eq = false;
					}
					finally
					{
						clear(decrypted);
						clear(otherDecrypted);
					}
					result = eq;
				}
			}
		}

		return result;
	}

	/* Equal values have equal encrypted lengths (see equals). */
	@Override
	public final int hashCode()
	{
		return (recycled || encrypted == null) ? 0 : encrypted.length;
	}

	/**
	 * Needs exactly eight plaintext bytes and reverses ofLong's big-endian packing; with no
	 * ciphertext it throws TokenException(11).
	 */
	public final long longValue() throws TokenException
	{
		long result = 0;

		if(recycled || encrypted == null)
		{
			throw new TokenException(11);
		}

		byte[] decrypted = cipher.decrypt(encrypted, key);
		try
		{
			if(decrypted == null)
			{
				throw new TokenException(10);
			}
			else if(decrypted.length != 8)
			{
				throw new TokenException(10, "Size is: "+(decrypted.length/8));
			}

			for(int i=0; i<decrypted.length; i++)
			{
				result <<= 8;
				result |= (decrypted[i]&0xff);
			}
		}
		finally
		{
			clear(decrypted);
		}

		return result;
	}

	/**
	 * Needs exactly one plaintext byte; any nonzero byte reads as true, matching ofBoolean's 1 and
	 * 0.
	 */
	public final boolean booleanValue() throws TokenException
	{
		boolean result;

		if(recycled || encrypted == null)
		{
			throw new TokenException(11);
		}

		byte[] decrypted = cipher.decrypt(encrypted, key);
		try
		{

			if(decrypted == null || decrypted.length != 1)
			{
				throw new TokenException(10);
			}
			result = decrypted[0]!=0;
		}
		finally
		{
			clear(decrypted);
		}

		return result;
	}

	/**
	 * The decrypted bytes are zeroed at once and never appended, so the output shows only whether
	 * decryption succeeded, the recycled flag and Object's identity string.
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();

		if(encrypted == null) sb.append("null; ");
		else
		{
			try
			{
				sb.append("as string: ").append("TODO").append("\n");
				sb.append("; decrypted: ");
				clear(cipher.decrypt(encrypted, key));
				sb.append("TODO").append("; ");
				sb.append("\n");
			}
			catch(Exception e)
			{
				sb.append("unable to decrypt; ");
				sb.append("\n");
			}

			sb.append("encrypted: ");
			sb.append("TODO").append("; ");
			sb.append("\n");
		}

		sb.append("recycled: ").append(recycled).append("; ");
		sb.append("\n");

		sb.append(super.toString());

		return sb.toString();
	}

}
