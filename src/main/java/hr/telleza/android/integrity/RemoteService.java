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
   * Provides the {@code enrollMobileTokenOnAnotherDevice} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param tokenSn Token serial number
   * @param mAppId Mobile app identifier
   * @return {@link EnrollMobileTokenOnAnotherDeviceResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  EnrollMobileTokenOnAnotherDeviceResponse enrollMobileTokenOnAnotherDevice(Integer appId, String userId, String tokenSn, String mAppId) throws ServiceException, TransportException;

  /**
   * Provides the {@code changeMobilePin} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param otp One-Time Password
   * @return {@link ChangeMobilePinResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ChangeMobilePinResponse changeMobilePin(Integer appId, String userId, String deviceId, String otp) throws ServiceException, TransportException;

  /**
   * Provides the {@code activateTokenOnExistingMobileApp} web service method implementation.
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
  ActivateTokenOnExistingMobileAppResponse activateTokenOnExistingMobileApp(Integer appId, String userId, String deviceId, Integer tokenProfId, String tokenSN, String tokenInfo) throws ServiceException, TransportException;

  /**
   * Provides the {@code activateTokenOnNewMobileApp} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param tokenProfId Selected profile ID
   * @param tokenSN Selected token SN ID
   * @param sxsOTP Side-by-side one-time password
   * @return {@link ActivateTokenOnNewMobileAppResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ActivateTokenOnNewMobileAppResponse activateTokenOnNewMobileApp(Integer appId, String userId, Integer tokenProfId, String tokenSN, String sxsOTP) throws ServiceException, TransportException;

  /**
   * Provides the {@code migrateMobileToken} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param details Device related data
   * @param context Request context data
   * @return {@link MigrateMobileTokenResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  MigrateMobileTokenResponse migrateMobileToken(Integer appId, String userId, String deviceId, String details, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code confirmPayment} web service method implementation.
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
  void confirmPayment(Integer appId, String userId, String deviceId, String otp, String details, String attestToken, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code loginByMobileToken} web service method implementation.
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
  void loginByMobileToken(Integer appId, String userId, String deviceId, String otp, String details, String attestToken, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code registerTokenForPush} web service method implementation.
   * @param appId Mobile app ID
   * @param userId User account ID
   * @param deviceId Device ID
   * @param otp One-time password
   * @param details Device related data
   * @param context Request context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void registerTokenForPush(Integer appId, String userId, String deviceId, String otp, String details, String context) throws ServiceException, TransportException;

  /**
   * Provides the {@code checkToken} web service method implementation.
   * @param appId Mobile app ID
   * @param type Validation content type
   * @param data Validation content data
   * @param otp One-Time Password
   * @param userId User account ID
   * @return {@link ValidateOtpResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  ValidateOtpResponse checkToken(Integer appId, Integer type, String data, String otp, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code recoverToken} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @param details Device related data
   * @return {@link RecoverTokenResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  RecoverTokenResponse recoverToken(Integer appId, String tokenSn, String userId, String details) throws ServiceException, TransportException;

  /**
   * Provides the {@code migrateMobileTokenToAnotherDevice} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param userId User account ID
   * @param statusId Token status ID
   * @return {@link MigrateMobileTokenToAnotherDeviceResponse}
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  MigrateMobileTokenToAnotherDeviceResponse migrateMobileTokenToAnotherDevice(Integer appId, String deviceId, String userId, String statusId) throws ServiceException, TransportException;

  /**
   * Provides the {@code initRecoveryProcess} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void initRecoveryProcess(Integer appId, String deviceId, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code validateOtp} web service method implementation.
   * @param appId Mobile app ID
   * @param statusId Token status ID
   * @param deviceId Device ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void validateOtp(Integer appId, Integer statusId, String deviceId, String tokenSn, String userId) throws ServiceException, TransportException;

  /**
   * Provides the {@code enableToken} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @param tokenState Token state value
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void enableToken(Integer appId, String deviceId, String tokenSn, String userId, String tokenState) throws ServiceException, TransportException;

  /**
   * Provides the {@code rejectPayment} web service method implementation.
   * @param appId Mobile app ID
   * @param deviceId Device ID
   * @param statusId Token status ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void rejectPayment(Integer appId, String deviceId, String statusId, String tokenSn, String userId) throws ServiceException, TransportException;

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
   * Provides the {@code registerBackupTokenForPush} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSnActual Deregistered token serial number
   * @param tokenSn Active token serial number
   * @param userId User account ID
   * @param businessKey Back-end application context data
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void registerBackupTokenForPush(Integer appId, String tokenSnActual, String tokenSn, String userId, String businessKey) throws ServiceException, TransportException;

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
   * Provides the {@code startRecoveryProcess} web service method implementation.
   * @param appId Mobile app ID
   * @param tokenSn Token serial number
   * @param userId User account ID
   * @throws ServiceException remote service error
   * @throws TransportException communication error
   */
  void startRecoveryProcess(Integer appId, String tokenSn, String userId) throws ServiceException, TransportException;

}
