package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.notificationsdk.payload.InitRecoveryNotificationPayload;
import hr.telleza.android.notificationsdk.payload.MACNotificationPayload;
import hr.telleza.android.notificationsdk.payload.StartRecoveryNotificationPayload;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Checks a push-notification payload before it is parsed. A payload is three dot-separated URL-safe
 * Base64 parts: header, body and signature. The signature is SHA256withRSA (JWS RS256) over the
 * ASCII text "header.body", checked with the RSA public key given as hex modulus and exponent.
 * A bad signature throws -135; a payload that is not three Base64 parts throws -1.
 */
public final class NotificationParser {
    private final PublicKey publicKey;

    public NotificationParser(SecureBuffer modulus, SecureBuffer exponent) throws TokenException {
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus.toString(), 16), new BigInteger(exponent.toString(), 16));
            publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception e) {
            throw new TokenException(-1, e);
        }
    }

    public static String getVersion() {
        return "1.0";
    }

    public MACNotificationPayload parseMac(String payload) throws TokenException {
        verify(payload);
        return new MACNotificationPayload(payload);
    }

    public InitRecoveryNotificationPayload parseInitRecovery(String payload) throws TokenException {
        verify(payload);
        return new InitRecoveryNotificationPayload(payload);
    }

    public StartRecoveryNotificationPayload parseStartRecovery(String payload) throws TokenException {
        verify(payload);
        return new StartRecoveryNotificationPayload(payload);
    }

    /**
     * The signature and the body, as received, for the login request (its attestToken and context).
     */
    public Pair<String, String> parseLoginPayload(String payload) throws TokenException {
        String[] parts = verify(payload);
        return new Pair<>(parts[2], parts[1]);
    }

    private String[] verify(String payload) throws TokenException {
        String[] parts = payload.split("[.]");
        if (parts.length != 3) {
            throw new TokenException(-1);
        }
        boolean valid;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            valid = signature.verify(Base64.decode(parts[2], Base64.URL_SAFE));
        } catch (SignatureException e) {
            valid = false;
        } catch (Exception e) {
            throw new TokenException(-1, e);
        }
        if (!valid) {
            throw new TokenException(-135);
        }
        return parts;
    }
}
