/*
 * Tests device activation end to end, along with the key-container parsers behind it. Each test
 * gets a new 2048-bit RSA key pair and a DskppServer at the configured activation URL, which knows
 * the client id, activation code, serial number and two secrets. activate drives TokenExchange
 * over HttpStreamConnection and returns either the result or the TokenException. process reopens
 * the server's last reply through DskppSession directly so that its records can be inspected.
 * Further tests cover the hello nonce size, refusal of a wrong activation code, PIN policy
 * attributes, and cut or malformed XML, which must end in error 0 rather than a half-read element
 * or a loop.
 */
package hr.telleza.android.integrity;

import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITHOUT_FINGERPRINT;
import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITH_APPLICATION_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.xml.namespace.QName;

import net.croz.myWay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import stubs.DskppServer;

/**
 * Activation over DSKPP: TokenExchange through HttpStreamConnection to the DSKPP stand-in, which checks the client hello
 * and answers with a PSKC key container (RFC 6030) whose keys are wrapped under a PBKDF2 key from the activation code.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenExchangeTest {
    /**
     * The client id, activation code and serial number the server is built with. activate and
     * process send the same client id, and the code also serves as the password that opens the key
     * container.
     */
    private static final String CLIENT_ID = "ORG-7-000123";
    private static final String CODE = "48213377";
    private static final String SERIAL = "TK0000042";
    /**
     * The two key secrets, 20 ASCII bytes each; the records read back must carry exactly these
     * bytes, the first secret first.
     */
    private static final byte[] SECRET_1 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SECRET_2 = "09876543210987654321".getBytes(StandardCharsets.US_ASCII);

    private DskppServer server;
    private KeyPair serverKey;
    private String url;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new key pair for each test. Its public modulus and exponent go to TokenExchange as hex
        // text, and its private half lets the nonce test decrypt what the hello carries.
        generator.initialize(2048);
        serverKey = generator.generateKeyPair();
        url = RuntimeEnvironment.getApplication().getString(R.string.mtoken_dskpp_url);
        server = new DskppServer(url, serverKey, CLIENT_ID, CODE, SERIAL);
        // Two keys, one named by each hash-parameter constant, with usages OTP and CR; the records
        // are expected back in this order.
        server.addKey(HASH_PARAMS_WITH_APPLICATION_ID.toString(), SECRET_1, "OTP");
        server.addKey(HASH_PARAMS_WITHOUT_FINGERPRINT.toString(), SECRET_2, "CR");
    }

    @After
    public void tearDown() {
        // The server is closed after each test, so every setUp starts with a new one at the same
        // URL.
        server.close();
    }

    private TokenInfo process(String password) throws TokenException {
        // Every test that calls this runs activate first, so the server has a reply to hand back.
        return process(password, server.reply());
    }

    private TokenInfo process(String password, String reply) throws TokenException {
        TokenRequest request = new TokenRequest();
        request.setMessage(SecureBuffer.fromString(reply));
        request.setPassword(SecureBuffer.fromString(password));
        request.setClientId(SecureBuffer.fromString(CLIENT_ID));
        request.setAuthAlgorithmsKeyLength(new KeyLengths());
        return new DskppSession().buildProcessKeyProv(request);
    }

    /** Activates with the given code; the TokenException it ends in comes back in place of the tables. */
    private Object activate(String code) throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) serverKey.getPublic();
        // The server's public key is passed as hex modulus and exponent, and the list of extra
        // headers is empty.
        TokenOperation exchange = new TokenExchange(
                new HttpStreamConnection(RuntimeEnvironment.getApplication(), url, new ArrayList<HttpStreamConnection.Header>(), null),
                SecureBuffer.fromString(publicKey.getModulus().toString(16)),
                SecureBuffer.fromString(publicKey.getPublicExponent().toString(16)));
        try {
            return exchange.activate(SecureBuffer.fromString(CLIENT_ID), SecureBuffer.fromString(code), SecureBuffer.fromString(url));
        } catch (TokenException e) {
            // Returning the exception instead of rethrowing it lets tests compare its code inline.
            return e;
        }
    }

    @Test
    public void activationSendsAWellFormedHelloAndOpensTheKeyContainer() throws Exception {
        Object tables = activate(CODE);
        // refusals lists what the server rejected; printed as [] it means the hello passed the
        // server's checks.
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
        // The printed form of a record must not contain the secret in hex.
        assertFalse(first.toString().contains(HexCodec.toHex(SECRET_1)));
    }

    @Test
    public void aHelloTheServerRefusesEndsInAnError() throws Exception {
        // A wrong activation code makes the server refuse the hello once, and the exchange ends in
        // code -140.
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
        // The session is given the RSA cipher and 32, and the decrypted nonce must be 32 bytes
        // long, so that number sets the nonce length.
        String hello = new DskppSession(rsa, 32).createHelloMessage(request).getMessage().toString();
        // The nonce is taken from the hello XML as the Base64 text inside the first ClientNonce
        // element, then decrypted with the private key.
        Matcher nonce = Pattern.compile("ClientNonce>([^<]+)<").matcher(hello);
        assertTrue(nonce.find());
        rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
        assertEquals(32, rsa.doFinal(Base64.getDecoder().decode(nonce.group(1))).length);
    }

    @Test
    public void aKeyContainerUnderAnotherActivationCodeIsRefused() throws Exception {
        // Activation with the right code makes the server produce a reply; opening that same reply
        // with another password must fail with code 0.
        activate(CODE);
        assertEquals("[]", server.refusals().toString());
        try {
            process("11111111");
            fail("opened with a wrong activation code");
        } catch (TokenException e) {
            assertEquals(0, e.getCode());
        }
    }

    private static XmlPullParser parserAt(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves the parser onto the root start tag, the position each parse method starts
        // from.
        parser.nextTag();
        return parser;
    }

    @Test
    public void aPinPolicyIsReadFromItsStandardLabelsWithOptionalLimitsLeftOut() throws Exception {
        PinPolicy policy = new PinPolicy().parsePinPolicy(
                parserAt("<PINPolicy PINKeyId=\"k\" PINUsageMode=\"Local\" MinLength=\"4\" MaxLength=\"8\" PINEncoding=\"BASE64\"/>"));
        assertEquals(PinUsageMode.LOCAL, policy.getUsageMode());
        // MaxFailedAttempts is absent from the XML and reads as null, the given limits come back
        // as Longs, and the label BASE64 maps to BASE_64.
        assertNull(policy.getMaxFailedAttempts());
        assertEquals(Long.valueOf(4), policy.getMinLength());
        assertEquals(Long.valueOf(8), policy.getMaxLength());
        assertEquals(PinEncoding.BASE_64, policy.getEncoding());
    }

    /** Runs parse on a daemon thread, so that a parser caught in a loop fails the test rather than hanging it. */
    private static void assertRefused(String what, Callable<Object> parse) throws Exception {
        // FutureTask holds on to whatever parse throws, so get rethrows it wrapped in an
        // ExecutionException whose cause is checked for code 0.
        FutureTask<Object> task = new FutureTask<>(parse);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            // Returning within 20 seconds means the input was accepted; a timeout raises
            // TimeoutException, which is not caught and fails the test.
            task.get(20, TimeUnit.SECONDS);
            fail("accepted " + what);
        } catch (ExecutionException e) {
            assertEquals(0, ((TokenException) e.getCause()).getCode());
        }
    }

    @Test
    public void aCutReplyIsRefused() throws Exception {
        activate(CODE);
        // The first half of the reply's characters, so the document stops partway.
        String cut = server.reply().substring(0, server.reply().length() / 2);
        assertRefused("a cut reply", () -> process(CODE, cut));
    }

    @Test
    public void aBrokenKeyContainerElementIsReportedNotHalfRead() throws Exception {
        // Matched to broken by index. Each element gets XML with one defect: a count that is not a
        // number, a malformed salt, a mismatched end tag, a document that stops early, or an
        // entity that XML does not define.
        XmlElement[] elements = {new PinPolicy(), new PbkdfParameters(), new PbkdfParameters.SaltSource(), new EncryptedValue(),
                new EncryptedValue(), new XmlElementValue<String>(new QName("KeyPackage"), String.class, null)};
        String[] broken = {"<PINPolicy PINUsageMode=\"Local\" MaxFailedAttempts=\"three\"/>",
                "<PBKDF2-params><IterationCount>1O00</IterationCount><KeyLength>16</KeyLength></PBKDF2-params>",
                "<Salt><Specified>c2FsdA=</Specified></Salt>",
                "<EncryptedValue><CipherData><CipherValue>AAAA</CipherData></EncryptedValue>",
                "<EncryptedValue><EncryptionMethod Algorithm=\"a\"/>",
                "<KeyPackage>&lt;KeyContainer&gt;&nbsp;</KeyPackage>"};
        for (int i = 0; i < broken.length; i++) {
            XmlElement element = elements[i];
            XmlPullParser parser = parserAt(broken[i]);
            // element and parser are declared inside the loop, so each lambda captures the pair
            // for its own iteration.
            assertRefused(broken[i], () -> element.parse(parser));
        }
    }
}
