// STAND-IN (test code only) for the online MTM service, which can't be had: see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN, test code only: a small replacement for the online Mobile Token Management (MTM)
 * service, which can't be had. JDK HttpServer on the loopback address and the port of the MTM URL
 * of the app's settings, started by the tests that need it. It takes every path (the client's path
 * suffixes, which choose the operation, are hidden values) and speaks MtmClient's wire format: a
 * flat JSON object of the call's parameters, answered with 200 and a flat JSON object, or
 * {"errorCode": n, "errorMessage": s}.
 * <p>
 * It answers only the call a job reaches: migrateMobileToken (TokenFacade.migrateMobileToken),
 * known by its members appId, userId, deviceId, details and context. Its state: tokens that a test
 * registers (serial, organization, HOTP secret and counter, RFC 4226) and the migration credentials
 * it has issued. Any other request gets 404.
 */
public final class MtmServer implements AutoCloseable {

  /** Service error codes of this stand-in. */
  public static final int UNKNOWN_TOKEN = 40;
  public static final int WRONG_OTP = 41;

  private static final int LOOK_AHEAD = 10;
  /** The members of a migrateMobileToken request. */
  private static final Set<String> MIGRATE_MOBILE_TOKEN = new HashSet<>(Arrays.asList("appId", "userId", "deviceId", "details", "context"));

  private static final class Token {
    final int organization;
    final byte[] secret;
    long counter;

    Token(int organization, byte[] secret, long counter) {
      this.organization = organization;
      this.secret = secret;
      this.counter = counter;
    }
  }

  private final HttpServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Token> tokens = new HashMap<>();
  /** Issued migration credentials (client id + activation code) to the serial they move. */
  private final Map<String, String> migrations = new HashMap<>();

  /** Listens on the port of url, the MTM URL of ServerInfo. */
  public MtmServer(String url) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Registers an event-mode HOTP token (6 digits) of a user at organization. */
  public synchronized void addToken(String serial, int organization, byte[] secret, long counter) {
    tokens.put(serial, new Token(organization, secret, counter));
  }

  /** The serial that the given migration credentials were issued for, or null. */
  public synchronized String migratedSerial(String credentials) {
    return migrations.get(credentials);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, Object> request = parse(readAll(exchange.getRequestBody()));
    String answer;
    synchronized (this) {
      answer = MIGRATE_MOBILE_TOKEN.equals(request.keySet()) ? migrateMobileToken(request) : null;
    }
    byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Migration of a token to a new device: userId is the serial, details an OTP of that token. A
   * valid OTP moves the counter past it and gets fresh provisioning credentials for the token.
   */
  private String migrateMobileToken(Map<String, Object> request) {
    String serial = (String) request.get("userId");
    Token token = tokens.get(serial);
    if (token == null || !request.get("appId").equals((long) token.organization)) {
      return error(UNKNOWN_TOKEN, "Unknown token");
    }
    if (!checkOtp(token, (String) request.get("details"))) {
      return error(WRONG_OTP, "Wrong OTP");
    }
    String credentials = digits(8) + digits(8);
    migrations.put(credentials, serial);
    return "{\"activationCode\": \"" + credentials + "\"}";
  }

  private static boolean checkOtp(Token token, String otp) {
    for (long c = token.counter; c < token.counter + LOOK_AHEAD; c++) {
      if (hotp(token.secret, c).equals(otp)) {
        token.counter = c + 1;
        return true;
      }
    }
    return false;
  }

  /** RFC 4226 HOTP, HMAC-SHA1, 6 digits. */
  private static String hotp(byte[] secret, long counter) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secret, "HmacSHA1"));
      byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
      int o = h[h.length - 1] & 0xf;
      int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
      return String.format("%06d", bin % 1000000);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private String digits(int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      sb.append(random.nextInt(10));
    }
    return sb.toString();
  }

  private static String error(int code, String message) {
    return "{\"errorCode\": " + code + ",\"errorMessage\": \"" + message + "\"}";
  }

  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  }

  /** Reads a flat JSON object: string, integer, boolean and null members. */
  private static Map<String, Object> parse(String json) {
    Map<String, Object> members = new HashMap<>();
    int[] pos = {json.indexOf('{') + 1};
    while (true) {
      skipSpace(json, pos);
      if (json.charAt(pos[0]) == '}') {
        return members;
      }
      String key = readString(json, pos);
      skipSpace(json, pos);
      pos[0]++; // ':'
      skipSpace(json, pos);
      Object value;
      if (json.charAt(pos[0]) == '"') {
        value = readString(json, pos);
      } else {
        int start = pos[0];
        while (",} \t\r\n".indexOf(json.charAt(pos[0])) < 0) {
          pos[0]++;
        }
        String word = json.substring(start, pos[0]);
        value = word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : (Object) Long.valueOf(word);
      }
      members.put(key, value);
      skipSpace(json, pos);
      if (json.charAt(pos[0]) == ',') {
        pos[0]++;
      }
    }
  }

  private static void skipSpace(String json, int[] pos) {
    while (Character.isWhitespace(json.charAt(pos[0]))) {
      pos[0]++;
    }
  }

  private static String readString(String json, int[] pos) {
    StringBuilder sb = new StringBuilder();
    pos[0]++; // opening quote
    for (char c; (c = json.charAt(pos[0]++)) != '"'; ) {
      sb.append(c == '\\' ? json.charAt(pos[0]++) : c);
    }
    return sb.toString();
  }
}
