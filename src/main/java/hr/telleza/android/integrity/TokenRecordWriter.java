/*
 * Serialises attributes into the block format that TokenRecordReader parses. writeRecords first
 * writes each accepted attribute into a separate buffer as name block, kind byte and value block.
 * It then writes one encrypted header carrying the buffer's size, followed by the buffer. Each
 * block header is random pad bytes plus a 4-byte length, encrypted with the selector's length
 * handler, and the same pad is passed to the value cipher. All writers share one SHA1PRNG
 * instance.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.Attribute;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class TokenRecordWriter
{
	/**
	 * Created by the first constructor call and shared by every instance afterwards.
	 */
	private static SecureRandom random;
	private DataOutputStream out;

	public TokenRecordWriter(ByteArrayOutputStream out) throws TokenException
	{
		if (TokenRecordWriter.random == null)
		{
			try
			{
				TokenRecordWriter.random = SecureRandom.getInstance("SHA1PRNG");
			}
			catch (NoSuchAlgorithmException ex)
			{
				throw new TokenException(-1, ex);
			}
		}

		this.out = new DataOutputStream(out);
	}

	private void writeEncryptedHeader(int length, TokenCipher cipher, byte[] pad) throws TokenException
	{
		ProtectedValue lengthValue = ProtectedValue.ofInt(length);

		// Runs the int through the plain cipher to obtain its raw bytes for the header.
		byte[] lengthHeader = lengthValue.decrypt(CryptoUtils.plainCipher(), null);

		byte[] paddedLength = new byte[pad.length + lengthHeader.length];

		try
		{
			System.arraycopy(pad, 0, paddedLength, 0, pad.length);
			System.arraycopy(lengthHeader, 0, paddedLength, pad.length, lengthHeader.length);

			// The pad goes first and the length last, matching the reader, which takes the last
			// four decrypted bytes as the length.
			byte[] encryptedHeader = cipher.encrypt(paddedLength, null);

			this.out.write(encryptedHeader, 0, encryptedHeader.length);
		}
		catch (IOException e)
		{
			throw new TokenException(-1, e);
		}
		finally
		{
			// Wipes the plain header bytes even when encryption or writing fails.
			ProtectedValue.clear(lengthHeader);
			ProtectedValue.clear(paddedLength);

			lengthValue.recycle();
		}
	}

	private void writeBlock(ProtectedValue protectedValue, TokenCipher valueCipher, TokenCipher lengthCipher) throws TokenException
	{
		// random padding in front of the 4 length bytes

		int len = lengthCipher.blockSize() - 4;

		byte[] padded = new byte[0];

		if (len > 0)
		{
			padded = new byte[len];

			TokenRecordWriter.random.nextBytes(padded);
		}

		if (protectedValue == null)
		{
			// A null value is written as a zero length with no body, which the reader turns back
			// into null.
			this.writeEncryptedHeader(0, lengthCipher, padded);
		}
		else
		{
			// The pad is handed to the value cipher too, and the header records the length of the
			// bytes this returns, not of the plain value.
			byte[] eKey = protectedValue.decrypt(valueCipher, padded);

			try
			{
				this.writeEncryptedHeader(eKey.length, lengthCipher, padded);
				this.out.write(eKey, 0, eKey.length);
			}
			catch (IOException e)
			{
				throw new TokenException(-1, e);
			}
			finally
			{
				ProtectedValue.clear(eKey);
			}
		}
	}

	private void writeKindCode(CipherKind kind) throws TokenException
	{
		try
		{
			// write(int) keeps only the low 8 bits, so the code is stored as one byte and negative
			// codes in two's complement.
			this.out.write(kind.getCode());
		}
		catch (IOException e)
		{
			throw new TokenException(-1, e);
		}
	}

	/**
	 * Flushes the in-memory stream, dropping any IOException.
	 */
	public final void flush()
	{
		try
		{
			this.out.flush();
		}
		catch (IOException e)
		{
		}
	}

	public final void writeVersion(byte version) throws TokenException
	{
		try
		{
			// A single raw byte, written without encryption or padding.
			this.out.writeByte(version);
		}
		catch (IOException ex)
		{
			throw new TokenException(-1, ex);
		}
	}

	public final void writeRecords(AttributeSet attributes, CipherSelector cipherSelector) throws TokenException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TokenRecordWriter outWriter = new TokenRecordWriter(out);

		for (Attribute a : attributes)
		{
			// Attributes whose kind sign does not match the selector's PIN mode are left out
			// without error.
			if (cipherSelector.accepts(a))
			{
				// [EncryptedName][Kind][EncryptedValue]
				outWriter.writeBlock(a.getName(), cipherSelector.getHumanReadableHandler(), cipherSelector.getLengthHandler());
				outWriter.writeKindCode(a.getEncryptionType());
				outWriter.writeBlock(a.getValue(), cipherSelector.getHandler(a.getEncryptionType()), cipherSelector.getLengthHandler());
			}
		}

		// Runs before the buffer is read, so every record byte is in it.
		outWriter.flush();

		// write the total length with random padding, then the records

		int len = Math.max(0, cipherSelector.getLengthHandler().blockSize() - 4);

		byte[] padded = new byte[len];

		TokenRecordWriter.random.nextBytes(padded);

		try
		{
			byte[] buf = out.toByteArray();

			// The header carries the buffer size, which the reader uses as the byte count of the
			// record area.
			this.writeEncryptedHeader(out.size(), cipherSelector.getLengthHandler(), padded);
			this.out.write(buf, 0, buf.length);
		}
		catch (IOException ex)
		{
			throw new TokenException(-1, ex);
		}
	}

	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
	}
}
