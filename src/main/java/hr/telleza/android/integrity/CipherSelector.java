/*
 * Maps each cipher kind to the TokenCipher that protects attributes of that kind, and decides
 * which attributes are written. The factory methods build the table once, and the three PIN-bound
 * kinds are registered only when a PIN is given. The record reader and writer ask it for the
 * length handler, the name handler and a handler per attribute kind. After close, every lookup and
 * every accepts call fails with error 17.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.Attribute;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.HashMap;
import java.util.Map;

public final class CipherSelector implements AutoCloseable
{
	/**
	 * Filled only in the constructor; a kind missing here makes selectHandler throw error 15 or
	 * fall back to the skip handler.
	 */
	private Map<CipherKind, TokenCipher> handlers;
	private Boolean closed = false;
	/**
	 * Set once from whether a PIN was supplied; accepts uses it to choose which sign of kind code
	 * is written.
	 */
	private boolean hasPin;

	private CipherSelector(SecureBuffer deviceBuffer, SecureBuffer pin, SecureBuffer tokenSN) throws TokenException
	{
		this.hasPin = pin != null;

		this.handlers = new HashMap<CipherKind, TokenCipher>();

		this.handlers.put(SecurityModePositive.none, CryptoUtils.plainCipher());

		// Without a PIN these three kinds stay unregistered, so asking for one later ends in error
		// 15, or in the skip handler when its code lies outside -9..9.
		if (pin != null)
		{
			this.handlers.put(SecurityModePositive.withPinWithoutDeviceFingerPrint, new DerivedKeyProvider(pin, true));
			this.handlers.put(SecurityModePositive.withPinWithDeviceFingerPrint, new PinKeyMaterial(deviceBuffer, pin, true));
			this.handlers.put(SecurityModePositive.withPinWithApplicationId, new CombinedKeyProvider(tokenSN, pin));
		}

		this.handlers.put(SecurityModePositive.withLocalPasswordWithoutDeviceFingerPrint, new LocalPasswordKeyProvider());
		this.handlers.put(SecurityModePositive.withLocalPasswordWithDeviceFingerPrint, new WrappedKeyProvider(deviceBuffer));
		this.handlers.put(SecurityModePositive.rsaPublicDecryption, CryptoUtils.plainCipher());
		this.handlers.put(SecurityModePositive.lengthWithLocalPasswordWithoutDeviceFingerprint, new LengthKeyProvider());
		this.handlers.put(SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint, new HumanReadableKeyProvider());
		this.handlers.put(SecurityModePositive.tokenSNWithLocalPasswordWithoutDeviceFingerprint, new TokenSnKeyProvider());
		this.handlers.put(SecurityModePositive.skip, CryptoUtils.plainCipher());
	}

	public static CipherSelector create(SecureBuffer deviceBuffer) throws TokenException
	{
		return new CipherSelector(deviceBuffer, null, null);
	}

	public static CipherSelector createWithPin(SecureBuffer deviceBuffer, SecureBuffer pin, SecureBuffer tokenSN) throws TokenException
	{
		return new CipherSelector(deviceBuffer, pin, tokenSN);
	}

	private TokenCipher selectHandler(CipherKind kind) throws TokenException
	{
		if (this.closed)
		{
			throw new TokenException(17);
		}

		// The absolute value is looked up, so a code of -3 is searched as 3 and resolves to the
		// positive kind with that code when one exists.
		byte kindCode = (byte) Math.abs(kind.getCode());

		TokenCipher returnHandler;

		// typeFromCode already throws for an unknown code in -9..9 and returns skip for other
		// unknown codes, so only a known but unregistered kind reaches the else branch.
		CipherKind knownKind = TokenRecordReader.typeFromCode(kindCode);

		if (this.handlers.containsKey(knownKind))
		{
			returnHandler = this.handlers.get(knownKind);
		}
		else
		{
			// codes from -9 to 9 must have a registered handler; any other code is skipped

			if ((kindCode >= -9) && (kindCode <= 9))
			{
				throw new TokenException(15);
			}

			returnHandler = this.handlers.get(SecurityModePositive.skip);
		}

		return returnHandler;
	}

	final TokenCipher getHumanReadableHandler() throws TokenException
	{
		return this.selectHandler(SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
	}

	final TokenCipher getHandler(CipherKind kind) throws TokenException
	{
		return this.selectHandler(kind);
	}

	final boolean accepts(Attribute attribute) throws TokenException
	{
		if (this.closed)
		{
			throw new TokenException(17);
		}

		// Code 0 is refused in both modes. For example, with a PIN a kind of code 2 is written and
		// one of -2 is not; without a PIN it is the reverse.
		boolean accepts = true;

		int kindCode = attribute.getEncryptionType().getCode();

		// with a PIN only positive kinds are handled, otherwise only negative ones

		if (this.hasPin)
		{
			accepts = kindCode > 0;
		}
		else
		{
			accepts = kindCode < 0;
		}

		return accepts;
	}

	final TokenCipher getLengthHandler() throws TokenException
	{
		return this.selectHandler(SecurityModePositive.lengthWithLocalPasswordWithoutDeviceFingerprint);
	}

	@Override
	public final void close()
	{
		// Marks the selector closed; the handlers stay in the map but can no longer be fetched.
		if (this.handlers != null)
		{
			for (TokenCipher handler : this.handlers.values())
			{
			}
		}

		this.closed = true;
	}
}
