package hr.telleza.android.integrity;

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

/**
 * Interface definition for the remote Mobile Token Management online service.
 *
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "RedundantThrows", "RedundantSuppression"})
public interface RemoteService {

  /**
   * Defines the remote online service request failed.
   */
  final class ServiceException extends Exception {
    /** Response status code. */ private Integer code = 1000;
    /** Response error message. */ private String message;
    public ServiceException(String msg) { super(msg); this.message = msg; }
    public ServiceException(Integer code, String msg) { super(msg); this.code = code; this.message = msg; }
    public ServiceException(String msg, Throwable cause) { super(msg, cause); this.message = msg; }
    public final Integer getCode() { return this.code; }
    @Override public final String getMessage() { return this.message; }

  }

  /**
   * Provides the {@code listAssignedTokens} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param tokenSn Token serial number
   * @param mAppId Mobile app identifier
   * @return {@link GetAllAssignedTokensListResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  GetAllAssignedTokensListResponse listAssignedTokens(Integer appId, String userId, String tokenSn, String mAppId) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestInitialization} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param tokenSn Token serial number
   * @param mAppId Mobile app identifier
   * @return {@link EnrollMobileTokenOnAnotherDeviceResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  EnrollMobileTokenOnAnotherDeviceResponse requestInitialization(Integer appId, String userId, String tokenSn, String mAppId) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestActivation} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param otp One-Time Password
   * @return {@link ChangeMobilePinResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ChangeMobilePinResponse requestActivation(Integer appId, String userId, String deviceId, String otp) throws ServiceException, TransportException;

  /**
   * Provides the {@code activateTokens} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param tokenProfId Selected profile ID
   * @param tokenSN Selected token SN ID
   * @param tokenInfo Selected token description value
   * @return {@link ActivateTokenOnExistingMobileAppResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ActivateTokenOnExistingMobileAppResponse activateTokens(Integer appId, String userId, String deviceId, Integer tokenProfId, String tokenSN, String tokenInfo) throws ServiceException, TransportException;

  /**
   * Provides the {@code activateTokensWithSxs} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param tokenProfId Selected profile ID
   * @param tokenSN Selected token SN ID
   * @param sxsOTP Side-by-side one-time password
   * @return {@link ActivateTokenOnNewMobileAppResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ActivateTokenOnNewMobileAppResponse activateTokensWithSxs(Integer appId, String userId, Integer tokenProfId, String tokenSN, String sxsOTP) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestSecurityCheck} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param details Device related data
   * @param context Request context data
   * @return {@link MigrateMobileTokenResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  MigrateMobileTokenResponse requestSecurityCheck(Integer appId, String userId, String deviceId, String details, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code registerDevice} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param otp One-time password
   * @param details Device related data
   * @param attestToken Security-check response data
   * @param context Request context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void registerDevice(Integer appId, String userId, String deviceId, String otp, String details, String attestToken, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code revokeDevice} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param otp One-time password
   * @param details Device related data
   * @param attestToken Security-check response data
   * @param context Request context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void revokeDevice(Integer appId, String userId, String deviceId, String otp, String details, String attestToken, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code sendRequest} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param otp One-time password
   * @param details Device related data
   * @param context Request context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void sendRequest(Integer appId, String userId, String deviceId, String otp, String details, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestValidation} web service method implementation.
   * @param appId Mobile app ID
   * @param type Validation content type
   * @param data Validation content data
   * @param otp One-Time Password
   * @param userId User account ID
   * @return {@link ValidateOtpResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ValidateOtpResponse requestValidation(Integer appId, Integer type, String data, String otp, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestActivationCode} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @param details Device related data
   * @return {@link RecoverTokenResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  RecoverTokenResponse requestActivationCode(Integer appId, String tokenSn, String userId, String details) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestDeactivation} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param userId User account ID
   * @param statusId Token status ID
   * @return {@link MigrateMobileTokenToAnotherDeviceResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  MigrateMobileTokenToAnotherDeviceResponse requestDeactivation(Integer appId, String deviceId, String userId, String statusId) throws ServiceException, TransportException;

  /**
   * Provides the {@code cancelRequest} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void cancelRequest(Integer appId, String deviceId, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code confirmStatus} web service method implementation.
   * @param appId Mobile app ID
   * @param statusId Token status ID
   * @param deviceId Device ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void confirmStatus(Integer appId, Integer statusId, String deviceId, String tokenSn, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code notifyTokenChange} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @param tokenState Token state value
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void notifyTokenChange(Integer appId, String deviceId, String tokenSn, String userId, String tokenState) throws ServiceException, TransportException;

  /**
   * Provides the {@code updateTokenProfile} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param statusId Token status ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void updateTokenProfile(Integer appId, String deviceId, String statusId, String tokenSn, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code requestAccessToken} web service method implementation.
   * @param appId Mobile app ID
   * @param data Processed security-check data
   * @param userId User account ID
   * @return {@link AccessTokenResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  AccessTokenResponse requestAccessToken(Integer appId, String data, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code archiveToken} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSnActual Deregistered token serial number
   * @param tokenSn Active token serial number
   * @param userId User account ID
   * @param businessKey Back-end application context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void archiveToken(Integer appId, String tokenSnActual, String tokenSn, String userId, String businessKey) throws ServiceException, TransportException;

  /**
   * Provides the {@code updateTokenStatus} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @param tokenStatusId New token status ID
   * @param businessKey Back-end application context data
   * @param context Request context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void updateTokenStatus(Integer appId, String tokenSn, String userId, Integer tokenStatusId, String businessKey, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code removeToken} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void removeToken(Integer appId, String tokenSn, String userId) throws ServiceException, TransportException;

}
