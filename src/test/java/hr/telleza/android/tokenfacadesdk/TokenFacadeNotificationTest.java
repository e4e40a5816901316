/*
 * Builds signed payloads the way a push sender would: a base64url header, a base64url body and a
 * SHA256withRSA signature over the first two joined by a dot, all with a fresh 2048-bit key made
 * for each test. The public half reaches TokenFacade and NotificationParser only as hex modulus
 * and exponent. setUp must run before signed() and the checks, because the key pair and both hex
 * values come from it. The tests cover a valid signature getting past the check, a body swapped
 * after signing, and a payload with only two parts.
 */
package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import hr.telleza.android.integrity.NotificationParser;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push payloads made and signed here, checked with the public key handed in as hex. */
@RunWith(RobolectricTestRunner.class)
public class TokenFacadeNotificationTest {
    /**
     * The serial and transaction values are plain test data; the parsers only see them after
     * base64url encoding.
     */
    private static final String HEADER = "{\"t\":\"TK0000042\",\"v\":\"1\"}";
    private static final String BODY = "{\"m\":[\"1000\"],\"c\":{\"amount\":\"10\"},\"t\":\"tx1\"}";

    private KeyPair keys;
    private CharArrayExt modulus;
    private CharArrayExt exponent;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        // BigInteger.toString(16) gives lowercase hex with no sign and no leading zeros, so the
        // usual exponent 65537 becomes "10001".
        modulus = CharArrayExt.valueOf(publicKey.getModulus().toString(16));
        exponent = CharArrayExt.valueOf(publicKey.getPublicExponent().toString(16));
    }

    private static String encode(String text) {
        // URL-safe alphabet without '=' padding, as in JWS compact form; its output never holds
        // '.', so split("[.]") on a payload always yields exactly three parts.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String signed(String header, String body) throws Exception {
        // The signature covers the encoded text, not the raw JSON, so changing any character of
        // either encoded part breaks it.
        String signingInput = encode(header) + "." + encode(body);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // US_ASCII is enough because base64url output contains only ASCII characters.
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }

    /**
     * assertThrows fails the test if nothing is thrown or the exception is not a TokenException;
     * otherwise the helper hands back its code for comparison.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(TokenException.class, call).getCode();
    }

    @Test
    public void signedPayloadsPassTheSignatureCheck() throws Exception {
        String payload = signed(HEADER, BODY);
        // Past the signature, each payload class decodes its parts with NotificationPayload.charsetName,
        // a hidden value that is empty here: Charset.forName fails and TokenFacade reports -1.
        assertEquals(-1, code(() -> TokenFacade.processMACNotification(payload, modulus, exponent)));
        assertEquals(-1, code(() -> TokenFacade.processInitRecoveryNotification(payload, modulus, exponent)));
        assertEquals(-1, code(() -> TokenFacade.processStartRecoveryNotification(payload, modulus, exponent)));
        // The login pair (loginByMobileToken's attestToken and context) needs no charset.
        Pair<String, String> login = new NotificationParser(modulus.toSecureBuffer(), exponent.toSecureBuffer())
                .parseLoginPayload(payload);
        // The first member of the login pair is the third payload part, the signature segment,
        // passed through unchanged.
        assertEquals(payload.split("[.]")[2], login.getFirst());
        // The second member is the body still in its base64url form, not decoded JSON.
        assertEquals(encode(BODY), login.getSecond());
    }

    @Test
    public void payloadChangedAfterSigningIsBadSignature() throws Exception {
        String[] parts = signed(HEADER, BODY).split("[.]");
        // Keeps the original header and signature but re-encodes a body with "1000" turned into
        // "9000", so the signature no longer matches its signing input.
        String altered = parts[0] + "." + encode(BODY.replace("1000", "9000")) + "." + parts[2];
        assertEquals(-135, code(() -> TokenFacade.processMACNotification(altered, modulus, exponent)));
    }

    @Test
    public void malformedPayloadIsRefusedBeforeParsing() throws Exception {
        NotificationParser parser = new NotificationParser(modulus.toSecureBuffer(), exponent.toSecureBuffer());
        String[] parts = signed(HEADER, BODY).split("[.]");
        // Only header and body are passed, with no signature segment; the parser is called
        // directly, so the code comes from it rather than from TokenFacade.
        assertEquals(-1, code(() -> parser.parseMac(parts[0] + "." + parts[1])));
    }
}
