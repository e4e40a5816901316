/*
 * Runs the client side of a two-step key provisioning exchange. createHelloMessage validates an
 * ExchangeRequest and has HelloMessageBuilder build the hello. It serializes the hello to XML and
 * keeps that XML in helloMessage. buildProcessKeyProv parses the server's XML reply and hands it
 * to ProcessKeyProvClient, together with the stored hello, the password and the key lengths. That
 * client returns the TokenInfo. helloMessage is the only state the two steps share, so one
 * instance carries one exchange from hello to reply.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the client hello XML between the two protocol steps. buildProcessKeyProv sends whatever
 * helloMessage holds, so createHelloMessage or setHelloMessage must run first on the same instance.
 */
public final class DskppSession {
  private SecureBuffer helloMessage;
  /**
   * Built by the constructor; the second constructor hands it the given cipher and nonce length.
   */
  private HelloMessageBuilder helloBuilder;
  private ProcessKeyProvClient processKeyProvClient;

  public DskppSession() {
    this.helloBuilder = new HelloMessageBuilder();
    this.processKeyProvClient = new ProcessKeyProvClient();
  }
  
  public DskppSession(Cipher cipher, int nonceLength) {
    this.helloBuilder = new HelloMessageBuilder(cipher, Integer.valueOf(nonceLength));
    this.processKeyProvClient = new ProcessKeyProvClient();
  }

  public final HelloResult createHelloMessage(ExchangeRequest request) throws TokenException {
    if (BiometricAuthenticator.isNull(request)) {
      throw new IllegalArgumentException("Create dskpp hello message request is null!");
    }
    
    // The fields are checked in this order, and the first missing one is named in the
    // IllegalArgumentException. Nothing is built until all six pass.
    if (BiometricAuthenticator.isNull(request.getAuthenticationMacAlgorithm())) {
      throw new IllegalArgumentException("Authentication mac algorithm is null!");
    } else if (BiometricAuthenticator.isNull(request.getEncryptionAlgorithm())) {
      throw new IllegalArgumentException("Encryption algorithm is null!");
    } else if (BiometricAuthenticator.isNull(request.getMacAlgorithm())) {
      throw new IllegalArgumentException("Mac algorithm is null!");
    } else if (BiometricAuthenticator.isNull(request.getClientId())) {
      throw new IllegalArgumentException("Client id is null!");
    } else if (BiometricAuthenticator.isNull(request.getPassword())) {
      throw new IllegalArgumentException("Password is null!");
    } else if (BiometricAuthenticator.isNull(request.getServerUrl())) {
      throw new IllegalArgumentException("Server url is null!");
    }

    // getHelloKey is read from this same builder after createMessage, in the return below.
    HelloMessage message = this.helloBuilder.createMessage(request);
    try {
      // The factory class is looked up from the XmlPullParserFactory system property. The XML goes
      // into a StringWriter and is flushed before being read out, so the string holds the whole
      // document.
      XmlPullParserFactory fc = XmlPullParserFactory.newInstance(
              System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
      XmlSerializer ser = fc.newSerializer();
      StringWriter stringWriter = new StringWriter();
      ser.setOutput(stringWriter);
      message.writeXml(ser);
      ser.flush();
      // Kept on the instance as well as returned, so a later buildProcessKeyProv on this session
      // sends this same XML.
      helloMessage = SecureBuffer.fromString(stringWriter.toString());
      return new HelloResult(helloMessage, helloBuilder.getHelloKey());
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Requires client id, password and key-length options. If the server XML cannot be parsed, it
   * throws TokenException(0).
   */
  public final TokenInfo buildProcessKeyProv(TokenRequest request) throws TokenException {
    if (BiometricAuthenticator.isNull(request)) {
      throw new IllegalArgumentException("ProcessKeyProvServerRequest is null!");
    }
    if (BiometricAuthenticator.isNull(request.getClientId())) {
      throw new IllegalArgumentException("ClientId is null!");
    }
    if (BiometricAuthenticator.isNull(request.getPassword())) {
      throw new IllegalArgumentException("Password is null!");
    }
    if (BiometricAuthenticator.isNull(request.getAuthAlgorithmsKeyLength())) {
      throw new IllegalArgumentException("AuthAlgorithmsKeyLength is null!");
    }
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      // Namespace awareness is turned on for reading the server reply; the factory used above to
      // write the hello does not set it.
      factory.setNamespaceAware(true);
      XmlPullParser parser = factory.newPullParser();
      // The message SecureBuffer is turned into a String and read through a StringReader, so the
      // whole reply is held in memory while it is parsed.
      parser.setInput(new StringReader(request.getMessage().toString()));
      ProcessKeyProvServerMessage serverMessage = new ProcessKeyProvServerMessage().parse(parser);
      ProcessKeyProvParams params = new ProcessKeyProvParams();
      params.setPassword(request.getPassword());
      // This is null unless createHelloMessage or setHelloMessage has run on this instance.
      params.setHelloMessage(helloMessage);
      params.setAuthAlgorithmsKeyLength(request.getAuthAlgorithmsKeyLength());
      params.setServerMessage(serverMessage);
      // The content value of the parsed message is also handed over on its own, as a SecureBuffer.
      params.setServerContent(SecureBuffer.fromString(serverMessage.getContent().getValue()));
      // The validated inputs and the parsed reply reach ProcessKeyProvClient in one
      // ProcessKeyProvParams object. The TokenInfo it returns is passed back unchanged.
      return this.processKeyProvClient.process(params);
    } catch (XmlPullParserException e) {
      throw new TokenException(0, e);
    }
  }

  /**
   * Client hello result.
   */
  public static final class HelloResult {
    private SecureBuffer helloKey;
    private SecureBuffer message;

    /**
     * The constructor is package-private, so code outside this package can receive HelloResult
     * objects but cannot create them. Here one is made at the end of createHelloMessage.
     */
    HelloResult(SecureBuffer message, SecureBuffer helloKey) {
      this.message = message;
      this.helloKey = helloKey;
    }

    /**
     * Gets the hello message XML.
     *
     * @return XML hello message.
     */
    public final SecureBuffer getMessage() {
      return message;
    }

    public final SecureBuffer getHelloKey() {
      return helloKey;
    }
  }

  /**
   * Replaces the stored hello directly, for example with getMessage() of a HelloResult from
   * another DskppSession. buildProcessKeyProv can then run on this instance without
   * createHelloMessage.
   */
  public final void setHelloMessage(SecureBuffer helloMessage) {
    this.helloMessage = helloMessage;
  }
}
