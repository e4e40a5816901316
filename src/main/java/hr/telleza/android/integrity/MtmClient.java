/*
 * Implements every RemoteService operation through the private call helper. The helper writes the
 * arguments as one JSON object to the transport's output stream and closes it, then reads the
 * whole reply into memory. It reads that reply twice: first looking for an error object, then, if
 * there is none, again with the operation's parser. The writer and reader are kept in fields
 * inherited from RequestParser, responseData for the writer and requestData for the reader, which
 * is how the parse methods reach the body without taking arguments. The output stream must be
 * fully written and closed before the input stream is opened.
 */
package hr.telleza.android.integrity;

import android.content.Context;

import hr.telleza.android.smapsdk.services.mtm.client.android.data.AccessTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ActivateTokenOnExistingMobileAppResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ActivateTokenOnNewMobileAppResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ChangeMobilePinResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.EnrollMobileTokenOnAnotherDeviceResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.GetAllAssignedTokensListResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.MigrateMobileTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.MigrateMobileTokenToAnotherDeviceResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.RecoverTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ValidateOtpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * RemoteService over one HttpStreamConnection exchange (the facade makes a new client for every call).
 * <p>
 * Wire format. The operation is chosen by the URL path that the facade gives the client. Request:
 * one flat JSON object, the method's parameters under their own names in declaration order. Response:
 * HTTP 200 with the flat object the RequestParser method of the return type reads ({} for void
 * methods), or with {"errorCode": n, "errorMessage": s} for a service error, which is thrown as
 * ServiceException(n). A failed exchange (no network, no connection, a status other than 200) is
 * a TransportException; a body that can't be read is a ServiceException with the default code.
 */
public final class MtmClient extends RequestParser implements RemoteService {

  /**
   * Lets call take no-argument method references such as this::parseInitRequest; each one reads
   * from requestData, which call sets just before invoking it.
   */
  private interface Parser<T> {
    T parse() throws ServiceException, JsonWriteException;
  }

  /**
   * Passed to every JsonStreamWriter and JsonPullReader that call creates.
   */
  private final Context context;
  /**
   * Typed as Transport, the only interface call relies on: openOutputStream first, then
   * openInputStream.
   */
  private final Transport transport;

  public MtmClient(Context context, HttpStreamConnection transport) {
    this.context = context;
    this.transport = transport;
  }

  /**
   * Sends params (name, value, name, value ...) and parses the answer with parser, which is null
   * for void methods.
   */
  private <T> T call(Parser<T> parser, Object... params) throws ServiceException, TransportException {
    // Assigned only inside the first try, which either fills it or throws, so the second try
    // always sees the full body.
    byte[] body;
    try {
      // Stored in the inherited responseData field, replacing any writer from an earlier call.
      this.responseData = new JsonStreamWriter(context, transport.openOutputStream());
      this.responseData.beginObject();
      // params must alternate String keys and values. For initRecoveryProcess(1, "d", "u"), i runs
      // 0, 2, 4 and writes appId=1, deviceId=d, userId=u. An odd count throws
      // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException; neither is
      // caught here.
      for (int i = 0; i < params.length; i += 2) {
        this.responseData.writeKey((String) params[i]);
        this.responseData.writeValue(params[i + 1]);
      }
      this.responseData.endObject();
      // Ends the chunked body; only then is the response read.
      this.responseData.close();
      // The body is read completely before any parsing, so the stream is closed and both readers
      // can work over the same bytes.
      body = readAll(transport.openInputStream());
    } catch (JsonWriteException | IOException e) {
      // Any JsonWriteException or IOException from writing the request or reading the reply
      // becomes a TransportException.
      throw new TransportException();
    }
    try {
      // A throwaway reader used only to look at the first key of the body; it does not touch
      // requestData.
      JsonPullReader error = new JsonPullReader(context, new ByteArrayInputStream(body));
      error.beginObject();
      // Only an object whose first key is errorCode counts as an error. For
      // {"errorCode":5,"errorMessage":"x"} this throws ServiceException(5, "x"). An errorMessage
      // that does not come directly after errorCode is not read, and the message stays null.
      if (error.checkNextKey("errorCode")) {
        error.readMatchingKey("errorCode");
        Integer code = error.readValue(Integer.class);
        String message = null;
        if (error.checkNextKey("errorMessage")) {
          error.readMatchingKey("errorMessage");
          message = error.readValue(String.class);
        }
        throw new ServiceException(code, message);
      }
      // Void operations stop here once the error check passes, so their reply content beyond the
      // first key is never read.
      if (parser == null) {
        return null;
      }
      // A second reader over the same bytes, starting again from the beginning, because the check
      // above has already consumed the opening of the object.
      this.requestData = new JsonPullReader(context, new ByteArrayInputStream(body));
      return parser.parse();
    } catch (JsonWriteException | RuntimeException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  // Reads the whole body and closes the stream, which also disconnects.
  private static byte[] readAll(InputStream in) throws IOException {
    // The try/finally closes the stream even when a read throws.
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 only at end of stream; each pass copies just the n bytes actually read, at
      // most 4096.
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * The return type of each method reference fixes T, so the parser's result must be assignable to
   * the operation's declared response type.
   */
  @Override
  public GetAllAssignedTokensListResponse listAssignedTokens(Integer appId, String userId, String tokenSn, String mAppId) throws ServiceException, TransportException {
    return call(this::parseAssignedTokensListResponse, "appId", appId, "userId", userId, "tokenSn", tokenSn, "mAppId", mAppId);
  }

  @Override
  public EnrollMobileTokenOnAnotherDeviceResponse enrollMobileTokenOnAnotherDevice(Integer appId, String userId, String tokenSn, String mAppId) throws ServiceException, TransportException {
    // The key order, and so the body order, follows the argument list; only the parser differs
    // from listAssignedTokens.
    return call(this::parseInitRequest, "appId", appId, "userId", userId, "tokenSn", tokenSn, "mAppId", mAppId);
  }

  @Override
  public ChangeMobilePinResponse changeMobilePin(Integer appId, String userId, String deviceId, String otp) throws ServiceException, TransportException {
    return call(this::parseActivationRequest, "appId", appId, "userId", userId, "deviceId", deviceId, "otp", otp);
  }

  @Override
  public ActivateTokenOnExistingMobileAppResponse activateTokenOnExistingMobileApp(Integer appId, String userId, String deviceId, Integer tokenProfId, String tokenSN, String tokenInfo) throws ServiceException, TransportException {
    // The key here is tokenSN, spelled differently from the tokenSn used elsewhere; keys are sent
    // exactly as written.
    return call(this::parseTokenSnArchivedRequest, "appId", appId, "userId", userId, "deviceId", deviceId, "tokenProfId", tokenProfId, "tokenSN", tokenSN, "tokenInfo", tokenInfo);
  }

  @Override
  public ActivateTokenOnNewMobileAppResponse activateTokenOnNewMobileApp(Integer appId, String userId, Integer tokenProfId, String tokenSN, String sxsOTP) throws ServiceException, TransportException {
    // The key sxsOTP is sent exactly as written.
    return call(this::parseTokenSnActivatedRequest, "appId", appId, "userId", userId, "tokenProfId", tokenProfId, "tokenSN", tokenSN, "sxsOTP", sxsOTP);
  }

  @Override
  public MigrateMobileTokenResponse migrateMobileToken(Integer appId, String userId, String deviceId, String details, String context) throws ServiceException, TransportException {
    // The String parameter named context hides the Context field only in this method; call still
    // builds its writer and readers with the field.
    return call(this::parseLookupRequest, "appId", appId, "userId", userId, "deviceId", deviceId, "details", details, "context", context);
  }

  @Override
  public void confirmPayment(Integer appId, String userId, String deviceId, String otp, String details, String attestToken, String context) throws ServiceException, TransportException {
    // Passes null as the parser, so only a service error in the reply has any effect.
    call(null, "appId", appId, "userId", userId, "deviceId", deviceId, "otp", otp, "details", details, "attestToken", attestToken, "context", context);
  }

  @Override
  public void loginByMobileToken(Integer appId, String userId, String deviceId, String otp, String details, String attestToken, String context) throws ServiceException, TransportException {
    call(null, "appId", appId, "userId", userId, "deviceId", deviceId, "otp", otp, "details", details, "attestToken", attestToken, "context", context);
  }

  @Override
  public void registerTokenForPush(Integer appId, String userId, String deviceId, String otp, String details, String context) throws ServiceException, TransportException {
    call(null, "appId", appId, "userId", userId, "deviceId", deviceId, "otp", otp, "details", details, "context", context);
  }

  @Override
  public ValidateOtpResponse checkToken(Integer appId, Integer type, String data, String otp, String userId) throws ServiceException, TransportException {
    // type is sent as an Integer alongside the string data and otp.
    return call(this::parseValidatedRequest, "appId", appId, "type", type, "data", data, "otp", otp, "userId", userId);
  }

  @Override
  public RecoverTokenResponse recoverToken(Integer appId, String tokenSn, String userId, String details) throws ServiceException, TransportException {
    return call(this::parseDeactivationRequest, "appId", appId, "tokenSn", tokenSn, "userId", userId, "details", details);
  }

  @Override
  public MigrateMobileTokenToAnotherDeviceResponse migrateMobileTokenToAnotherDevice(Integer appId, String deviceId, String userId, String statusId) throws ServiceException, TransportException {
    // statusId is sent as a String here, while validateOtp sends a key of the same name as an
    // Integer.
    return call(this::parseStatusRequest, "appId", appId, "deviceId", deviceId, "userId", userId, "statusId", statusId);
  }

  @Override
  public void initRecoveryProcess(Integer appId, String deviceId, String userId) throws ServiceException, TransportException {
    call(null, "appId", appId, "deviceId", deviceId, "userId", userId);
  }

  @Override
  public void validateOtp(Integer appId, Integer statusId, String deviceId, String tokenSn, String userId) throws ServiceException, TransportException {
    // Void call; the reply is checked only for an errorCode object.
    call(null, "appId", appId, "statusId", statusId, "deviceId", deviceId, "tokenSn", tokenSn, "userId", userId);
  }

  @Override
  public void enableToken(Integer appId, String deviceId, String tokenSn, String userId, String tokenState) throws ServiceException, TransportException {
    call(null, "appId", appId, "deviceId", deviceId, "tokenSn", tokenSn, "userId", userId, "tokenState", tokenState);
  }

  @Override
  public void rejectPayment(Integer appId, String deviceId, String statusId, String tokenSn, String userId) throws ServiceException, TransportException {
    call(null, "appId", appId, "deviceId", deviceId, "statusId", statusId, "tokenSn", tokenSn, "userId", userId);
  }

  @Override
  public AccessTokenResponse requestAccessToken(Integer appId, String data, String userId) throws ServiceException, TransportException {
    // data and userId are sent as strings, and the reply is read with parseAccessTokenRequest.
    return call(this::parseAccessTokenRequest, "appId", appId, "data", data, "userId", userId);
  }

  @Override
  public void registerBackupTokenForPush(Integer appId, String tokenSnActual, String tokenSn, String userId, String businessKey) throws ServiceException, TransportException {
    // tokenSnActual and tokenSn are sent as two separate keys.
    call(null, "appId", appId, "tokenSnActual", tokenSnActual, "tokenSn", tokenSn, "userId", userId, "businessKey", businessKey);
  }

  @Override
  public void updateTokenStatus(Integer appId, String tokenSn, String userId, Integer tokenStatusId, String businessKey, String context) throws ServiceException, TransportException {
    // tokenStatusId goes out as an Integer, businessKey and context as strings.
    call(null, "appId", appId, "tokenSn", tokenSn, "userId", userId, "tokenStatusId", tokenStatusId, "businessKey", businessKey, "context", context);
  }

  @Override
  public void startRecoveryProcess(Integer appId, String tokenSn, String userId) throws ServiceException, TransportException {
    // The same three-key body shape as initRecoveryProcess, but with tokenSn in place of deviceId.
    call(null, "appId", appId, "tokenSn", tokenSn, "userId", userId);
  }
}
