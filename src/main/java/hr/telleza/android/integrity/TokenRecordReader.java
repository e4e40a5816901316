/*
 * Parses the record format written by TokenRecordWriter back into an AttributeSet. readRecords
 * decrypts an outer header giving the total size and reads that many bytes. It then walks them
 * with a second reader as repeated triples of name block, one kind byte and value block. Each
 * block is a header, encrypted with the selector's length handler and holding pad bytes plus a
 * 4-byte length, followed by that many body bytes. Short input does not throw at read time,
 * because RandomPaddedReader fills the shortfall with random bytes.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.Attribute;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class TokenRecordReader
{
	private RandomPaddedReader reader;
	
	public TokenRecordReader(ByteArrayInputStream in)
	{
		this.reader = new RandomPaddedReader(in);
	}

	private ProtectedValue readBlock(TokenCipher valueCipher, TokenCipher lengthCipher) throws TokenException
	{
		ProtectedValue value = new ProtectedValue();
		byte[] data;
		
		ParsedBlock parsedBlock = readPadded(lengthCipher);

		data = parsedBlock.getData();

		int length = parsedBlock.getLength();

		if (length ==0)
		{
			// A zero length stands for a missing value; the writer writes it for a null
			// ProtectedValue, and no body bytes follow.
			value = null;
		}
		else
		{
			byte[] valueData = new byte[length];

			this.reader.readFully(valueData);

			// The header's leftover bytes are passed along with the body; on write these are the
			// same pad bytes given to the value cipher.
			value.set(valueData, valueCipher, data);
		}

		return value;
	}

	private ParsedBlock readPadded(TokenCipher cipher) throws TokenException
	{
		try
		{
			// Reads max(4, blockSize)+1 bytes: a block size of 16 means 17 bytes, and a block size
			// of 2 still means 5.
			byte[] padBytes = new byte[Math.max(4, cipher.blockSize())+1];
			
			// read the encrypted padding that holds the length

			this.reader.readFully(padBytes);

			// decrypt
			
			byte[] unpadded = cipher.decrypt(padBytes, new byte[0]);

			byte[] lenBytes = new byte[4];

			// if the decrypted area isn't large enough to include the length, fill it up to 4 bytes with random bytes

			if (unpadded.length < 4)
			{
				SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

				// The size works out to 4, so the result is the decrypted bytes followed by random
				// filler up to exactly four bytes.
				byte[] padded = new byte[4 - unpadded.length + unpadded.length];

				byte[] randomExtension = sr.generateSeed(4 - unpadded.length);

				System.arraycopy(unpadded, 0, padded, 0, unpadded.length);
				System.arraycopy(randomExtension, 0, padded, unpadded.length, randomExtension.length);

				unpadded = padded;
			}

			// the last 4 bytes are the length, the rest is returned as data

			byte[] data = new byte[unpadded.length - lenBytes.length];

			// Example: 16 decrypted bytes give 12 bytes of data, and bytes 12..15 become the
			// length.
			System.arraycopy(unpadded, unpadded.length - lenBytes.length, lenBytes, 0, lenBytes.length);
			System.arraycopy(unpadded, 0, data, 0, data.length);

			// keep only the two low bytes of the length

			for (int i = 0; i < lenBytes.length - 2; i++)
			{
				// Zeroes bytes 0 and 1, leaving only bytes 2 and 3 to carry the length.
				lenBytes[i] = (byte)0; 
			}

			ProtectedValue lengthValue = new ProtectedValue(lenBytes);

			// return both the length and the remaining bytes

			return new ParsedBlock(this, lengthValue.intValue(), data);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new TokenException(-1, ex);
		}
	}

	public static CipherKind typeFromCode(byte kindCode) throws TokenException
	{
		CipherKind kind;

		// Positive kinds are searched first, so a code present in both enums resolves to the
		// positive kind.
		for (SecurityModePositive positive : SecurityModePositive.copyValues())
		{
			kind = positive;

			if (kind.getCode() == kindCode)
			{
				return kind;
			}
		}

		for (SecurityModeNegative negative : SecurityModeNegative.copyValues())
		{
			kind = negative;
			if (kind.getCode() == kindCode)
			{
				return kind;
			}
		}


		// Unknown codes in -9..9 are errors; any other unknown code, such as 42, maps to skip,
		// whose handler in CipherSelector is the plain cipher.
		if ((kindCode >= -9) && (kindCode <= 9))
		{
			throw new TokenException(-1);
		}

		return SecurityModePositive.skip;

	}

	public final byte readByte() throws TokenException
	{
		return this.reader.readByte();
	}

	public final AttributeSet readRecords(CipherSelector cipherSelector) throws TokenException
	{
		AttributeSet attributes = new AttributeSet();

		ProtectedValue name;
		ProtectedValue value;
		CipherKind kind;

		ParsedBlock parsedBlock = this.readPadded(cipherSelector.getLengthHandler());

		// The outer header's pad bytes are not used here.
		parsedBlock.getData();

		int length = parsedBlock.getLength();

		byte[] contents = new byte[length];

		// Reads the whole record area up front; if the stream is short, the tail is random rather
		// than an error.
		this.reader.readFully(contents, 0, length);

		ByteArrayInputStream in = new ByteArrayInputStream(contents);

		// A nested reader over only the record bytes, so the loop stops exactly at their end.
		TokenRecordReader inReader = new TokenRecordReader(in);

		while (in.available() > 0)
		{
			// get the encrypted name

			name = inReader.readBlock(cipherSelector.getHumanReadableHandler(), cipherSelector.getLengthHandler());

			// The kind is read as a signed byte, so negative codes written by the writer come back
			// negative.
			kind = TokenRecordReader.typeFromCode(inReader.reader.readByte());

			value = inReader.readBlock(cipherSelector.getHandler(kind), cipherSelector.getLengthHandler());

			attributes.add(new Attribute(name, value, kind));
		}

		return attributes;
	}

	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
	}
}
