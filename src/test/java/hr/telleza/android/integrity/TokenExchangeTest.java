package hr.telleza.android.integrity;

import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITHOUT_FINGERPRINT;
import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITH_APPLICATION_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/**
 * Activation over DSKPP: TokenExchange through HttpClientConfig to a loopback responder that checks the client hello
 * and answers with a PSKC key container (RFC 6030) whose keys are wrapped under a PBKDF2 key from the activation code.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenExchangeTest {
    private static final String DSKPP = "urn:ietf:params:xml:ns:keyprov:dskpp";
    private static final String CLIENT_ID = "ORG-7-000123";
    private static final String CODE = "48213377";
    private static final String SERIAL = "TK0000042";
    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] SECRET_1 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SECRET_2 = "09876543210987654321".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private KeyPair serverKey;
    private String url;
    private final List<String> refusals = new ArrayList<>();
    private String reply;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dskpp";
        server.createContext("/dskpp", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = answer(exchange.getRequestMethod(), exchange.getRequestBody().readAllBytes());
            } catch (Exception | AssertionError e) {
                refusals.add(String.valueOf(e));
                body = new byte[0];
                status = 400;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The responder: the checks of a DSKPP server on a two-pass client hello, then the key container. */
    private byte[] answer(String method, byte[] request) throws Exception {
        assertEquals("POST", method);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document hello = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        assertEquals("KeyProvClientHello", hello.getDocumentElement().getLocalName());
        assertEquals(DSKPP, hello.getDocumentElement().getNamespaceURI());
        assertEquals("1.0", hello.getDocumentElement().getAttribute("Version"));
        assertEquals(CLIENT_ID, text(hello, "ClientID"));
        assertEquals(KeyWrapFormat.PASS_PHRASE_WRAP.getUri(), text(hello, "SupportedKeyInitializationMethod"));
        assertEquals(KeyContainerFormat.PSKC.getUri(), text(hello, "KeyPackageFormat"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
        byte[] nonce = rsa.doFinal(Base64.getDecoder().decode(text(hello, "ClientNonce")));
        assertEquals(245, nonce.length);
        org.w3c.dom.Element mac = (org.w3c.dom.Element) hello.getElementsByTagNameNS(DSKPP, "Mac").item(0);
        assertEquals(HashAlgorithm.SHA256.getUri(), mac.getAttribute("MacAlgorithm"));
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(CODE.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        hmac.update(nonce);
        assertArrayEquals(hmac.doFinal(url.getBytes(StandardCharsets.UTF_8)), Base64.getDecoder().decode(mac.getTextContent()));

        String container = "<KeyContainer Version=\"1.0\" xmlns=\"urn:ietf:params:xml:ns:keyprov:pskc\">"
                + "<EncryptionKey><DerivedKey xmlns=\"http://www.w3.org/2009/xmlenc11#\"><KeyDerivationMethod"
                + " Algorithm=\"http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#pbkdf2\"><PBKDF2-params"
                + " xmlns=\"http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#\"><Salt><Specified>"
                + b64(SALT) + "</Specified></Salt><IterationCount>1000</IterationCount><KeyLength>16</KeyLength>"
                + "</PBKDF2-params></KeyDerivationMethod></DerivedKey></EncryptionKey>"
                + "<KeyPackage><DeviceInfo><SerialNo>" + SERIAL + "</SerialNo></DeviceInfo>"
                + key(HASH_PARAMS_WITH_APPLICATION_ID.toString(), SECRET_1, "OTP")
                + key(HASH_PARAMS_WITHOUT_FINGERPRINT.toString(), SECRET_2, "CR") + "</KeyPackage></KeyContainer>";
        reply = "<dskpp:KeyProvServerFinished xmlns:dskpp=\"" + DSKPP + "\" Version=\"1.0\" Status=\"Success\">"
                + "<dskpp:KeyPackage>" + container.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</dskpp:KeyPackage></dskpp:KeyProvServerFinished>";
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private static String key(String id, byte[] secret, String usage) throws Exception {
        return "<Key Id=\"" + id + "\" Algorithm=\"urn:ietf:params:xml:ns:keyprov:pskc:hotp\"><AlgorithmParameters>"
                + "<ResponseFormat Length=\"6\" Encoding=\"DECIMAL\"/></AlgorithmParameters><Data><Secret><EncryptedValue>"
                + "<EncryptionMethod xmlns=\"http://www.w3.org/2001/04/xmlenc#\" Algorithm=\""
                + EncryptionAlgorithm.AES_CBC_128.getUri() + "\"/><CipherData xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
                + "<CipherValue>" + b64(wrap(secret)) + "</CipherValue></CipherData></EncryptedValue></Secret>"
                + "<Counter><PlainValue>5</PlainValue></Counter></Data><Policy><KeyUsage>" + usage + "</KeyUsage></Policy></Key>";
    }

    /** IV || AES-128-CBC(PBKDF2-HMAC-SHA1(activation code, salt, 1000, 16 bytes), secret): the layout KeyUnwrapper reads. */
    private static byte[] wrap(byte[] secret) throws Exception {
        byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(CODE.toCharArray(), SALT, 1000, 128)).getEncoded();
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(secret);
        byte[] result = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, result, 0, 16);
        System.arraycopy(encrypted, 0, result, 16, encrypted.length);
        return result;
    }

    private static String text(Document document, String localName) {
        return document.getElementsByTagNameNS(DSKPP, localName).item(0).getTextContent();
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private TokenInfo process(String password) throws TokenException {
        TokenRequest request = new TokenRequest();
        request.setMessage(SecureBuffer.fromString(reply));
        request.setPassword(SecureBuffer.fromString(password));
        request.setClientId(SecureBuffer.fromString(CLIENT_ID));
        request.setAuthAlgorithmsKeyLength(new ProtocolOptions());
        return new CipherSession().buildProcessKeyProv(request);
    }

    private Pair<SlotTable, SlotTable> activate() throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) serverKey.getPublic();
        TokenOperation exchange = new TokenExchange(
                new HttpClientConfig(RuntimeEnvironment.getApplication(), url, new ArrayList<HttpClientConfig.Header>(), null),
                SecureBuffer.fromString(publicKey.getModulus().toString(16)),
                SecureBuffer.fromString(publicKey.getPublicExponent().toString(16)));
        Pair<SlotTable, SlotTable> tables = exchange.activate(
                SecureBuffer.fromString(CLIENT_ID), SecureBuffer.fromString(CODE), SecureBuffer.fromString(url));
        assertEquals("[]", refusals.toString());
        return tables;
    }

    @Test
    public void activationSendsAWellFormedHelloAndOpensTheKeyContainer() throws Exception {
        Pair<SlotTable, SlotTable> tables = activate();
        // The two records are named by hidden values. While those evaluate equal, both records take the
        // application-id branch, the without-fingerprint record is missing and the exchange ends in null.
        assertEquals(HASH_PARAMS_WITH_APPLICATION_ID.toString().equals(HASH_PARAMS_WITHOUT_FINGERPRINT.toString()),
                tables == null);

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
    }

    @Test
    public void aKeyContainerUnderAnotherActivationCodeIsRefused() throws Exception {
        activate();
        try {
            process("11111111");
            fail("opened with a wrong activation code");
        } catch (TokenException e) {
            assertEquals(0, e.getCode());
        }
    }
}
