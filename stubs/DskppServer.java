// STAND-IN (test code only) for the DSKPP activation server, which can't be had: see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hr.telleza.android.integrity.EncryptionAlgorithm;
import hr.telleza.android.integrity.HashAlgorithm;
import hr.telleza.android.integrity.KeyContainerFormat;
import hr.telleza.android.integrity.KeyWrapFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * STAND-IN, test code only: a small replacement for the token activation server (two-pass DSKPP,
 * RFC 6063), which can't be had. JDK HttpServer on the loopback address and the port of the DSKPP
 * URL it is given, started by the tests that need it. It issues one token: a client id, its
 * activation code, a serial and the keys that a test adds.
 * <p>
 * On a POST it checks the KeyProvClientHello as a server must: version, client id, the
 * pass-phrase key wrap and the PSKC package format, the client nonce (RSA under the server key)
 * and the HMAC-SHA256 under the activation code over the nonce and the URL. It answers
 * KeyProvServerFinished with a PSKC key container (RFC 6030) whose secrets are AES-128-CBC under a
 * PBKDF2 key from the activation code. A request that fails a check gets 400 and is kept in
 * refusals().
 */
public final class DskppServer implements AutoCloseable {

  private static final String DSKPP = "urn:ietf:params:xml:ns:keyprov:dskpp";
  private static final int NONCE_LENGTH = 245;
  private static final int ITERATIONS = 1000;

  private final HttpServer server;
  private final SecureRandom random = new SecureRandom();
  private final String url;
  private final KeyPair serverKey;
  private final String clientId;
  private final String activationCode;
  private final String serial;
  private final byte[] salt = new byte[8];
  private final StringBuilder keys = new StringBuilder();
  private final List<String> refusals = new ArrayList<>();
  private String reply;

  /** Listens on the port of url, the DSKPP URL of ServerInfo. */
  public DskppServer(String url, KeyPair serverKey, String clientId, String activationCode, String serial) throws IOException {
    this.url = url;
    this.serverKey = serverKey;
    this.clientId = clientId;
    this.activationCode = activationCode;
    this.serial = serial;
    random.nextBytes(salt);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Adds an HOTP key (6 digits, counter 5) to the token's package; usage is a PSKC KeyUsage. */
  public synchronized void addKey(String id, byte[] secret, String usage) throws GeneralSecurityException {
    keys.append("<Key Id=\"").append(id).append("\" Algorithm=\"urn:ietf:params:xml:ns:keyprov:pskc:hotp\"><AlgorithmParameters>"
        + "<ResponseFormat Length=\"6\" Encoding=\"DECIMAL\"/></AlgorithmParameters><Data><Secret><EncryptedValue>"
        + "<EncryptionMethod xmlns=\"http://www.w3.org/2001/04/xmlenc#\" Algorithm=\"")
        .append(EncryptionAlgorithm.AES_CBC_128.getUri()).append("\"/><CipherData xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
        + "<CipherValue>").append(b64(wrap(secret))).append("</CipherValue></CipherData></EncryptedValue></Secret>"
        + "<Counter><PlainValue>5</PlainValue></Counter></Data><Policy><KeyUsage>").append(usage)
        .append("</KeyUsage></Policy></Key>");
  }

  /** The requests refused so far, with why. */
  public synchronized List<String> refusals() {
    return new ArrayList<>(refusals);
  }

  /** The last KeyProvServerFinished sent. */
  public synchronized String reply() {
    return reply;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body;
    int status = 200;
    synchronized (this) {
      try {
        check("POST".equals(exchange.getRequestMethod()), "method " + exchange.getRequestMethod());
        reply = answer(exchange.getRequestBody().readAllBytes());
        body = reply.getBytes(StandardCharsets.UTF_8);
      } catch (Exception e) {
        refusals.add(String.valueOf(e));
        body = new byte[0];
        status = 400;
      }
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  private String answer(byte[] request) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document hello = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
    Element root = hello.getDocumentElement();
    check("KeyProvClientHello".equals(root.getLocalName()) && DSKPP.equals(root.getNamespaceURI()), "not a client hello");
    check("1.0".equals(root.getAttribute("Version")), "version " + root.getAttribute("Version"));
    check(clientId.equals(text(hello, "ClientID")), "unknown client " + text(hello, "ClientID"));
    check(KeyWrapFormat.PASS_PHRASE_WRAP.getUri().equals(text(hello, "SupportedKeyInitializationMethod")), "key initialization method");
    check(KeyContainerFormat.PSKC.getUri().equals(text(hello, "KeyPackageFormat")), "key package format");
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
    byte[] nonce = rsa.doFinal(Base64.getDecoder().decode(text(hello, "ClientNonce")));
    check(nonce.length == NONCE_LENGTH, "nonce of " + nonce.length + " bytes");
    Element mac = (Element) hello.getElementsByTagNameNS(DSKPP, "Mac").item(0);
    check(HashAlgorithm.SHA256.getUri().equals(mac.getAttribute("MacAlgorithm")), "MAC algorithm " + mac.getAttribute("MacAlgorithm"));
    Mac hmac = Mac.getInstance("HmacSHA256");
    hmac.init(new SecretKeySpec(activationCode.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    hmac.update(nonce);
    check(MessageDigest.isEqual(hmac.doFinal(url.getBytes(StandardCharsets.UTF_8)), Base64.getDecoder().decode(mac.getTextContent())),
        "wrong MAC");

    String container = "<KeyContainer Version=\"1.0\" xmlns=\"urn:ietf:params:xml:ns:keyprov:pskc\">"
        + "<EncryptionKey><DerivedKey xmlns=\"http://www.w3.org/2009/xmlenc11#\"><KeyDerivationMethod"
        + " Algorithm=\"http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#pbkdf2\"><PBKDF2-params"
        + " xmlns=\"http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#\"><Salt><Specified>"
        + b64(salt) + "</Specified></Salt><IterationCount>" + ITERATIONS + "</IterationCount><KeyLength>16</KeyLength>"
        + "</PBKDF2-params></KeyDerivationMethod></DerivedKey></EncryptionKey>"
        + "<KeyPackage><DeviceInfo><SerialNo>" + serial + "</SerialNo></DeviceInfo>" + keys + "</KeyPackage></KeyContainer>";
    return "<dskpp:KeyProvServerFinished xmlns:dskpp=\"" + DSKPP + "\" Version=\"1.0\" Status=\"Success\">"
        + "<dskpp:KeyPackage>" + container.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        + "</dskpp:KeyPackage></dskpp:KeyProvServerFinished>";
  }

  /** IV || AES-128-CBC(PBKDF2-HMAC-SHA1(activation code, salt, 1000, 16 bytes), secret). */
  private byte[] wrap(byte[] secret) throws GeneralSecurityException {
    byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new PBEKeySpec(activationCode.toCharArray(), salt, ITERATIONS, 128)).getEncoded();
    byte[] iv = new byte[16];
    random.nextBytes(iv);
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new IvParameterSpec(iv));
    byte[] encrypted = aes.doFinal(secret);
    byte[] result = new byte[16 + encrypted.length];
    System.arraycopy(iv, 0, result, 0, 16);
    System.arraycopy(encrypted, 0, result, 16, encrypted.length);
    return result;
  }

  private static void check(boolean condition, String refusal) {
    if (!condition) {
      throw new IllegalArgumentException(refusal);
    }
  }

  private static String text(Document document, String localName) {
    return document.getElementsByTagNameNS(DSKPP, localName).item(0).getTextContent();
  }

  private static String b64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
