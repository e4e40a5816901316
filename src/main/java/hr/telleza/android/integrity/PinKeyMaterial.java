/*
 * Supplies the password, salt and IV for a SecureChannel whose key material combines a PIN and a
 * device buffer. The password is the PIN followed by a built-in secret. The salt is a key derived
 * from the device buffer with a built-in salt. The IV is decoded from built-in material, so it is
 * identical for every instance. The three getters override SecureChannel's, and finalize wipes the
 * combined password.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import javax.crypto.SecretKey;

public final class PinKeyMaterial extends SecureChannel
{
	/**
	 * Shared by every instance and appended after the PIN in the constructor.
	 */
	private static final SecureBuffer pinSecret = RandomValueFactory.create()
			.q().e().C().m().Q().Z()
			.m().ag().E().ap().Y().i()
			.T().an().Z().g().G().O()
			.p().o().M().Q().m().at()
			.N().aq().Z().h().o().aq().ao().ag()
			.V().r().K().d().am().ag()
			.N().d().am().am().e().f()
			.ab().ac().p().ag().x().H()
			.h().z().aj().ad().E().L()
			.H().ae().ai().aq().ac()
			.i().Z().l().an().E().i()
			.ah().d().wrapWithLayerA().ac().o()
			.m().s().ag().M().aj().v()
			.aa().ac().q().l().Y().M()
			.C().V().W().W().generateOrNull();

	/**
	 * Base64 text of the salt used when deriving the device-bound salt in getSalt.
	 */
	private static final SecureBuffer base64SaltMaterial = RandomValueFactory.create()
			.c().ac().N().R().ai().am().t()
			.aj().s().al().K().c().c().N()
			.v().D().am().J().Q().v().R()
			.g().W().W().generateOrNull();

	private static final SecureBuffer base64IvMaterial = RandomValueFactory.create()
			.am().m().e().ap().i().d()
			.G().k().w().aa().G().H()
			.aq().U().L().S().u().S().r()
			.M().B().ap().W().W().generateOrNull();

	/**
	 * Starts empty so the constructor can build PIN plus secret with two concatenations.
	 */
	private SecureBuffer pinBuffer = new SecureBuffer();
	private SecureBuffer deviceBuffer;

	public PinKeyMaterial(SecureBuffer deviceBuffer, SecureBuffer pinBuffer, boolean fullStrengthMode) throws TokenException
	{
		super(false, true);

		// The PIN is appended first and the static secret second, so the password reads PIN
		// followed by secret.
		this.pinBuffer = this.pinBuffer.concat(pinBuffer, true);
		this.pinBuffer = this.pinBuffer.concat(pinSecret, true);

		this.deviceBuffer = deviceBuffer;

		// Called last, once the combined password and the device buffer are both in place.
		this.initCiphers();
	}

	@Override
	public final char[] getPassword() throws TokenException
	{
		return this.pinBuffer.getChars();
	}

	@Override
	public final byte[] getSalt() throws TokenException
	{
		char[] base64Salt = null;

		try
		{
			base64Salt = this.base64SaltMaterial.getChars();

			byte[] saltBytes = Base64.decode(new String(base64Salt), Base64.DEFAULT);
			// The salt returned is not the stored one: it is a key derived from the device
			// buffer's characters, using the decoded salt and passing its byte length as the third
			// argument, so the result depends on the device buffer.
			SecretKey secretKey = this.deriveKey(this.deviceBuffer.getChars(), saltBytes, saltBytes.length);

			return secretKey.getEncoded();
		}
		catch (Exception ex)
		{
			// Any failure, including bad Base64 or a derivation error, surfaces as TokenException
			// -1.
			throw new TokenException(-1, ex);
		}
		finally
		{
			// Wipes the char copy of the Base64 salt whether or not derivation succeeded.
			SecureBuffer.clearChars(base64Salt);
		}
	}

	@Override
	public final byte[] getIv() throws TokenException
	{
		char[] chars = null;

		try
		{
			chars = this.base64IvMaterial.getChars();
			// Uses no device or PIN input, so every instance returns the same IV.
			return Base64.decode(new String(chars), Base64.DEFAULT);
		}
		finally
		{
			SecureBuffer.clearChars(chars);
		}
	}

	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();

		// Clears and drops the combined password; the null check makes a second call harmless.
		if (this.pinBuffer != null)
		{
			this.pinBuffer.clear();
			this.pinBuffer = null;
		}
	}
}
