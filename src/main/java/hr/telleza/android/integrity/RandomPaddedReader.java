/*
 * Reads bytes from an in-memory stream. When too few bytes remain, it throws the remainder away
 * and returns random bytes from a SHA1PRNG generator instead of failing. Callers therefore get the
 * requested size filled even from short or truncated input. IO errors surface as TokenException
 * -1.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;

public final class RandomPaddedReader
{
	private DataInputStream input;
	private SecureRandom random;

	public RandomPaddedReader(ByteArrayInputStream in)
	{
		this.input = new DataInputStream(in);

		try
		{
			this.random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (Exception ex)
		{
		}
	}

	public final byte readByte() throws TokenException
	{
		try
		{
			byte retValue;

			if (this.input.available() > 0)
			{
				retValue = this.input.readByte();
			}
			else
			{
				this.input.skipBytes(this.input.available());

				// With the stream exhausted, the byte comes from generateSeed, so reading past the
				// end raises no EOF.
				byte[] padding = this.random.generateSeed(1);

				retValue = padding[0];
			}

			return retValue;
		}
		catch (IOException ex)
		{
			throw new TokenException(-1, ex);
		}
	}

	public final void readFully(byte[] data) throws TokenException
	{
		try
		{
			// All or nothing: with 3 bytes left and data of length 5, the 3 bytes are discarded
			// and all 5 are random.
			if (this.input.available() >= data.length)
			{
				// With enough bytes available, a ByteArrayInputStream fills the whole array in one
				// read.
				this.input.read(data);
			}
			else
			{
				this.input.skipBytes(this.input.available());

				byte[] padding = this.random.generateSeed(data.length);

				System.arraycopy(padding, 0, data, 0, data.length);

				// Wipes the temporary random bytes after copying them.
				ProtectedValue.clear(padding);
			}
		}
		catch (IOException ex)
		{
			throw new TokenException(-1, ex);
		}
	}

	public final void readFully(byte[] data, int offset, int length) throws TokenException
	{
		try
		{
			// Same rule, counted against length rather than the array size, and filling only
			// data[offset..offset+length).
			if (this.input.available() >= length)
			{
				this.input.read(data, offset, length);
			}
			else
			{
				this.input.skipBytes(this.input.available());

				byte[] padding = this.random.generateSeed(length);

				System.arraycopy(padding, 0, data, offset, length);

				ProtectedValue.clear(padding);
			}
		}
		catch (IOException ex)
		{
			throw new TokenException(-1, ex);
		}
	}
}
