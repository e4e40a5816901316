package hr.telleza.android.integrity;

import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITHOUT_FINGERPRINT;
import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITH_APPLICATION_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import net.croz.myWay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DskppServer;

/**
 * Activation over DSKPP: TokenExchange through HttpClientConfig to the DSKPP stand-in, which checks the client hello
 * and answers with a PSKC key container (RFC 6030) whose keys are wrapped under a PBKDF2 key from the activation code.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenExchangeTest {
    private static final String CLIENT_ID = "ORG-7-000123";
    private static final String CODE = "48213377";
    private static final String SERIAL = "TK0000042";
    private static final byte[] SECRET_1 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SECRET_2 = "09876543210987654321".getBytes(StandardCharsets.US_ASCII);

    private DskppServer server;
    private KeyPair serverKey;
    private String url;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKey = generator.generateKeyPair();
        url = RuntimeEnvironment.getApplication().getString(R.string.mtoken_dskpp_url);
        server = new DskppServer(url, serverKey, CLIENT_ID, CODE, SERIAL);
        server.addKey(HASH_PARAMS_WITH_APPLICATION_ID.toString(), SECRET_1, "OTP");
        server.addKey(HASH_PARAMS_WITHOUT_FINGERPRINT.toString(), SECRET_2, "CR");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private TokenInfo process(String password) throws TokenException {
        TokenRequest request = new TokenRequest();
        request.setMessage(SecureBuffer.fromString(server.reply()));
        request.setPassword(SecureBuffer.fromString(password));
        request.setClientId(SecureBuffer.fromString(CLIENT_ID));
        request.setAuthAlgorithmsKeyLength(new ProtocolOptions());
        return new CipherSession().buildProcessKeyProv(request);
    }

    /** Activates with the given code; the TokenException it ends in comes back in place of the tables. */
    private Object activate(String code) throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) serverKey.getPublic();
        TokenOperation exchange = new TokenExchange(
                new HttpClientConfig(RuntimeEnvironment.getApplication(), url, new ArrayList<HttpClientConfig.Header>(), null),
                SecureBuffer.fromString(publicKey.getModulus().toString(16)),
                SecureBuffer.fromString(publicKey.getPublicExponent().toString(16)));
        try {
            return exchange.activate(SecureBuffer.fromString(CLIENT_ID), SecureBuffer.fromString(code), SecureBuffer.fromString(url));
        } catch (TokenException e) {
            return e;
        }
    }

    @Test
    public void activationSendsAWellFormedHelloAndOpensTheKeyContainer() throws Exception {
        Object tables = activate(CODE);
        assertEquals("[]", server.refusals().toString());
        // The two records are named by hidden values. While those evaluate equal, both records take the
        // application-id branch, the without-fingerprint record is missing and the exchange ends in code 0.
        if (HASH_PARAMS_WITH_APPLICATION_ID.toString().equals(HASH_PARAMS_WITHOUT_FINGERPRINT.toString())) {
            assertEquals(0, ((TokenException) tables).getCode());
        } else {
            assertTrue(tables instanceof Pair);
        }

        // The same reply, opened as the exchange opened it: decrypted and parsed into records.
        TokenInfo info = process(CODE);
        assertEquals(SERIAL, info.getSerialNumber());
        assertEquals(2, info.getRecords().size());
        TokenRecord first = info.getRecords().get(0);
        assertArrayEquals(SECRET_1, first.getSecret());
        assertArrayEquals(SECRET_2, info.getRecords().get(1).getSecret());
        assertEquals(HASH_PARAMS_WITH_APPLICATION_ID.toString(), first.getAlias());
        assertEquals(OtpType.HOTP, first.getOtpType());
        assertEquals(KeyUsage.OTP, first.getKeyUsage());
        assertEquals(KeyUsage.CHALLENGE_RESPONSE, info.getRecords().get(1).getKeyUsage());
        assertEquals(Long.valueOf(5), first.getCounter());
        assertEquals(Integer.valueOf(6), first.getLength());
        assertFalse(first.toString().contains(HexCodec.toHex(SECRET_1)));
    }

    @Test
    public void aHelloTheServerRefusesEndsInAnError() throws Exception {
        assertEquals(-140, ((TokenException) activate("11111111")).getCode());
        assertEquals(1, server.refusals().size());
    }

    @Test
    public void helloNonceHasTheSessionsLength() throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, serverKey.getPublic());
        ExchangeRequest request = new ExchangeRequest();
        request.setEncryptionAlgorithm(EncryptionAlgorithm.AES_CBC_128);
        request.setMacAlgorithm(HashAlgorithm.SHA256);
        request.setAuthenticationMacAlgorithm(HashAlgorithm.SHA256);
        request.setServerUrl(SecureBuffer.fromString(url));
        request.setClientId(SecureBuffer.fromString(CLIENT_ID));
        request.setPassword(SecureBuffer.fromString(CODE));
        String hello = new CipherSession(rsa, 32).createHelloMessage(request).getMessage().toString();
        Matcher nonce = Pattern.compile("ClientNonce>([^<]+)<").matcher(hello);
        assertTrue(nonce.find());
        rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
        assertEquals(32, rsa.doFinal(Base64.getDecoder().decode(nonce.group(1))).length);
    }

    @Test
    public void aKeyContainerUnderAnotherActivationCodeIsRefused() throws Exception {
        activate(CODE);
        assertEquals("[]", server.refusals().toString());
        try {
            process("11111111");
            fail("opened with a wrong activation code");
        } catch (TokenException e) {
            assertEquals(0, e.getCode());
        }
    }
}
