package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the client hello. The client nonce R_C is random; with the server's RSA cipher it has the
 * given length and is sent encrypted under that key, otherwise it is 16 bytes sent as is. The
 * authentication-code MAC is MAC(activation code, R_C || server URL) with the request's
 * authentication MAC algorithm. The activation code is also the passphrase that opens the reply's
 * key container (passphrase-based key wrap), so it is what getHelloKey returns.
 */
public final class HelloMessageBuilder {

    private final Cipher cipher;
    private final Integer nonceLength;
    private KeyProfile profile;

    public HelloMessageBuilder() {
        this(null, null);
    }

    public HelloMessageBuilder(Cipher cipher, Integer nonceLength) {
        this.cipher = cipher;
        this.nonceLength = nonceLength;
    }

    public final HelloMessage createMessage(ExchangeRequest request) throws TokenException {
        profile = new KeyProfile();
        profile.setEncryptionAlgorithm(request.getEncryptionAlgorithm());
        profile.setMacAlgorithm(request.getMacAlgorithm());
        profile.setDigestAlgorithm(request.getAuthenticationMacAlgorithm());
        profile.setKeyWrapFormat(KeyWrapFormat.PASS_PHRASE_WRAP);
        profile.setKeyContainerFormat(KeyContainerFormat.PSKC);
        profile.setKeyData(request.getPassword());
        try {
            byte[] nonce = BiometricAuthenticator.createRandomizer(cipher, nonceLength).generate();
            profile.setSessionData(nonce);

            byte[] url = request.getServerUrl().toString().getBytes(StandardCharsets.UTF_8);
            byte[] macInput = new byte[nonce.length + url.length];
            System.arraycopy(nonce, 0, macInput, 0, nonce.length);
            System.arraycopy(url, 0, macInput, nonce.length, url.length);
            String macName = request.getAuthenticationMacAlgorithm().getJcaName();
            Mac mac = Mac.getInstance(macName);
            mac.init(new SecretKeySpec(request.getPassword().toString().getBytes(StandardCharsets.UTF_8), macName));

            byte[] sentNonce = cipher != null ? cipher.doFinal(nonce) : nonce;
            return new HelloMessage(profile, request.getClientId().toString(), sentNonce, mac.doFinal(macInput));
        } catch (GeneralSecurityException e) {
            throw new TokenException(-1, e);
        }
    }

    /**
     * The passphrase for the reply, or null before createMessage.
     */
    public final SecureBuffer getHelloKey() {
        return profile != null ? profile.getKeyData() : null;
    }
}
