/*
 * Decrypt-only AES/CBC/PKCS5Padding cipher. The key arrives as hex text, and the IV is one fixed
 * hex value built once per class load. The constructor initialises a single Cipher, and every
 * decrypt call reuses it. encrypt always fails with -32, and a setup failure also surfaces as -32.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureIvCipher implements TokenCipher
{
	private Cipher cipher;
	
	/**
	 * The IV as hex text, shared by every instance.
	 */
	private static final SecureBuffer ivText = RandomValueFactory.create()
			.d().r().i().d()
			.D().am().h().N().at().h()
			.i().r().wrapWithLayerA().c().d().Y()
			.c().ap().d().am().d().ap()
			.Z().D().d().D().o().D()
			.i().r().wrapWithLayerA()
			.h().generateOrNull();

	public SecureIvCipher(SecureBuffer encryptionKey) throws TokenException
	{
		try
		{
			IvParameterSpec ivSpec = new IvParameterSpec(HexCodec.fromHex(ivText.toString()));

			this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// The number of hex digits decides the AES variant. For example, 32 digits give 16
			// bytes and AES-128, while a byte count other than 16, 24 or 32 fails init and becomes
			// -32.
			byte[] encryptionKeyBytes = HexCodec.fromHex(encryptionKey.toString());

			SecretKeySpec secretKey = new SecretKeySpec(encryptionKeyBytes, 0, encryptionKeyBytes.length, "AES");

			this.cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		}
		catch (GeneralSecurityException e)
		{
			throw new TokenException(-32);
		}
	}

	@Override
	public final int blockSize()
	{
		return 0;
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] padding) throws TokenException
	{
		throw new TokenException(-32);
	}

	@Override
	public final byte[] decrypt(byte[] data, byte[] padding) throws TokenException
	{
		try
		{
			// doFinal returns the cipher to its initialised state, so each call decrypts one
			// complete message with the same IV. The padding argument is not used.
			return this.cipher.doFinal(data);
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
			// Input of the wrong length and padding that fails to check both end as -32. A wrong
			// key or corrupted data typically shows up as a padding failure.
			throw new TokenException(-32);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
			throw new TokenException(-32);
		}
	}

	@Override
	public final void close() throws IOException
	{
	}
}
