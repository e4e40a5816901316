package hr.dordavan.cordova.plugin.mtoken;

import android.content.Context;
import android.os.CancellationSignal;

import hr.telleza.android.biometricssdk.IBiometricProgress;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.tokenbasesdk.exceptions.TokenExceptionCodes;
import hr.telleza.android.tokenfacadesdk.ServerInfo;
import hr.telleza.android.tokenfacadesdk.TokenFacade;

import net.croz.myWay.R;

/**
 * The plugin's calls into the token SDK. Its settings (token name, licence key, OTP application
 * name, servers, push key) are the app's resources (res/values/settings.xml), read once by
 * initializeToken. The calls made from screens answer with a MTokenDataHolder whose status is
 * "OK", "ERROR_INVALID_PIN" or "ERROR" with the SDK's message.
 */
public final class MTokenHelper {

    /** Set by the plugin from the page's first argument; the client id of an activation. */
    public static String CLIENT_ID;
    /** Wrong PINs in a row on the PIN pad; an OTP resets it. */
    public static int NUMBER_OF_INVALID_TRAYS;
    /** Application name of the token's OTP. */
    public static String OTP_TYPE;

    /** loadToken: the stored token can't be opened with this PIN (-1) or isn't there (-6). */
    private static final int TOKEN_NOT_OPENED = -1;
    private static final int TOKEN_NOT_STORED = -6;

    private static String tokenName;
    private static String licenceKey;
    private static ServerInfo serverInfo;
    private static String pushKeyModulus;
    private static String pushKeyExponent;

    private MTokenHelper() {
    }

    public static void initializeToken(Context context) {
        TokenFacade.initialize(context);
        tokenName = context.getString(R.string.mtoken_token_name);
        licenceKey = context.getString(R.string.mtoken_licence_key);
        OTP_TYPE = context.getString(R.string.mtoken_otp_application_name);
        serverInfo = ServerInfo.create(setting(context, R.string.mtoken_dskpp_url),
                setting(context, R.string.mtoken_mtm_url),
                context.getResources().getInteger(R.integer.mtoken_organization_id),
                context.getResources().getInteger(R.integer.mtoken_service_id),
                setting(context, R.string.mtoken_server_public_key_modulus),
                setting(context, R.string.mtoken_server_public_key_exponent));
        pushKeyModulus = context.getString(R.string.mtoken_push_public_key_modulus);
        pushKeyExponent = context.getString(R.string.mtoken_push_public_key_exponent);
    }

    public static boolean hasToken(Context context) throws TokenException {
        return TokenFacade.hasToken(tokenName);
    }

    public static boolean isBiometricsAvailable(Context context) throws TokenException {
        return TokenFacade.isBiometricsAvailable();
    }

    /** The device can scan a fingerprint and this token is secured with it. */
    public static boolean isBiometricsAvailableForThisToken() throws TokenException {
        return TokenFacade.isBiometricsAvailable() && TokenFacade.isTokenSecuredWithBiometrics(tokenName);
    }

    /** OTP with the PIN; a PIN that doesn't open the token is counted and answered as ERROR_INVALID_PIN. */
    public static MTokenDataHolder getOtpWithPinCheck(Context context, CharArrayExt pin) {
        try {
            return calculateOTP(TokenFacade.loadToken(tokenName, licence(), pin), OTP_TYPE);
        } catch (TokenException e) {
            if (e.getCode() == TOKEN_NOT_OPENED || e.getCode() == TOKEN_NOT_STORED) {
                NUMBER_OF_INVALID_TRAYS++;
                return new MTokenDataHolder(null, null, MTokenCordovaPlugin.ERROR_INVALID_PIN, TokenExceptionCodes.getMessage(e.getCode()));
            }
            return error(e);
        }
    }

    public static MTokenDataHolder getOtp(Context context, CharArrayExt pin) {
        try {
            return calculateOTP(TokenFacade.loadToken(tokenName, licence(), pin), OTP_TYPE);
        } catch (TokenException e) {
            return error(e);
        }
    }

    public static MTokenDataHolder activateAndGetOtp(Context context, CharArrayExt pin, CharArrayExt clientId,
                                                     CharArrayExt activationCode) {
        try {
            return calculateOTP(TokenFacade.activateAndLoad(tokenName, clientId, activationCode, licence(), pin,
                    serverInfo), OTP_TYPE);
        } catch (TokenException e) {
            return error(e);
        }
    }

    public static MTokenDataHolder changePin(Context context, CharArrayExt oldPin, CharArrayExt newPin) {
        try {
            TokenFacade.loadToken(tokenName, licence(), oldPin).changePin(oldPin, newPin, serverInfo);
            return new MTokenDataHolder(null, null, MTokenCordovaPlugin.OK);
        } catch (TokenException e) {
            return error(e);
        }
    }

    public static MTokenDataHolder secureTokenWithBiometrics(Context context, CharArrayExt pin) {
        try {
            TokenFacade.loadToken(tokenName, licence(), pin).secureTokenWithBiometrics(pin, serverInfo);
            return new MTokenDataHolder(null, null, MTokenCordovaPlugin.OK);
        } catch (TokenException e) {
            return error(e);
        }
    }

    public static MTokenDataHolder removeTokenBiometricsSecurity(Context context, CharArrayExt pin) {
        try {
            TokenFacade.loadToken(tokenName, licence(), pin).removeTokenBiometricsSecurity(pin, serverInfo);
            return new MTokenDataHolder(null, null, MTokenCordovaPlugin.OK);
        } catch (TokenException e) {
            return error(e);
        }
    }

    /** Blocks until a fingerprint opens the token, or throws. */
    public static TokenFacade loadTokenWithBiometrics(Context context, CancellationSignal cancellationSignal)
            throws TokenException {
        return TokenFacade.loadTokenWithBiometrics(tokenName, licence(), cancellationSignal,
                new IBiometricProgress() {
                    @Override
                    public void onFingerAuthenticated() {
                    }
                }, true);
    }

    public static MTokenDataHolder calculateOTP(TokenFacade tokenFacade, String applicationName) {
        try {
            CharArrayExt otp = tokenFacade.calculateOTP(CharArrayExt.valueOf(applicationName));
            return new MTokenDataHolder(otp.toString(), tokenFacade.getTokenSN(), MTokenCordovaPlugin.OK);
        } catch (TokenException e) {
            return error(e);
        }
    }

    /** Logs in with the token the PIN pad has just opened, on the push message's payload. */
    public static MTokenDataHolder loginByPushMessageWithPin(String payload) {
        try {
            TokenFacade.getToken(tokenName).loginByMobileToken(serverInfo, CharArrayExt.valueOf(OTP_TYPE), payload,
                    CharArrayExt.valueOf(pushKeyModulus), CharArrayExt.valueOf(pushKeyExponent));
            return new MTokenDataHolder(null, null, MTokenCordovaPlugin.OK);
        } catch (TokenException e) {
            return error(e);
        }
    }

    private static CharArrayExt licence() {
        return CharArrayExt.valueOf(licenceKey);
    }

    private static CharArrayExt setting(Context context, int id) {
        return CharArrayExt.valueOf(context.getString(id));
    }

    private static MTokenDataHolder error(TokenException e) {
        return new MTokenDataHolder(null, null, MTokenCordovaPlugin.ERROR, TokenExceptionCodes.getMessage(e.getCode()));
    }
}
