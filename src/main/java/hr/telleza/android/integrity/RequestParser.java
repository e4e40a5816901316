/*
 * Turns JSON request bodies from the shared requestData reader into the response data objects used
 * by the service layer. Each parse method follows one pattern: open the object with beginObject,
 * test the keys in a fixed sequence, pass each present key's value to a setter, throw
 * ServiceException when a required key is absent, and call skipObject last. A subclass must assign
 * requestData before any parse method runs, since every method dereferences it at once.
 * parseAssignedTokensListResponse also walks a nested array, building one TokenList per element.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.integrity.RemoteService.ServiceException;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.AccessTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ActivateTokenOnExistingMobileAppResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ActivateTokenOnNewMobileAppResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ChangeMobilePinResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.EnrollMobileTokenOnAnotherDeviceResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.GetAllAssignedTokensListResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.MigrateMobileTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.MigrateMobileTokenToAnotherDeviceResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.RecoverTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.TokenList;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ValidateOtpResponse;

import java.util.ArrayList;

/**
 * Request data parser. Reads the request data from {@link #requestData} into the service data objects; a missing required
 * field raises a {@link ServiceException}.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused", "SpellCheckingInspection", "RedundantSuppression", "DesignForExtension"})
public abstract class RequestParser {

  /** Reader instance to parse the request data. */
  protected JsonPullReader requestData;

  /** Writer instance for the response data. */
  protected JsonStreamWriter responseData;

  /**
   * Parses the request data into a {@link ChangeMobilePinResponse}.
   * @return parsed {@link ChangeMobilePinResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final ChangeMobilePinResponse parseActivationRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    ChangeMobilePinResponse activationData = new ChangeMobilePinResponse();
    // 'activationCode' is the only key read, and it is required; its string value is stored
    // through setCode. Without it the method throws before skipObject is reached, so no partial
    // result is returned.
    if (this.requestData.checkNextKey("activationCode")) {
      this.requestData.readMatchingKey("activationCode");
      activationData.setCode(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'activationCode'.");
    }
    // skipObject is the last reader call, so any other keys in the object are never examined by
    // this method.
    this.requestData.skipObject();
    return activationData;
  }

  /**
   * Parses the request data into an {@link ActivateTokenOnExistingMobileAppResponse}.
   * @return parsed {@link ActivateTokenOnExistingMobileAppResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final ActivateTokenOnExistingMobileAppResponse parseTokenSnArchivedRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    ActivateTokenOnExistingMobileAppResponse activationData = new ActivateTokenOnExistingMobileAppResponse();
    // 'tokensnArchived' is optional and is stored through setUserId; when it is absent that field
    // keeps whatever a new ActivateTokenOnExistingMobileAppResponse holds by default.
    if (this.requestData.checkNextKey("tokensnArchived")) {
      this.requestData.readMatchingKey("tokensnArchived");
      activationData.setUserId(this.requestData.readValue(String.class));
    }
    // 'tokensnActivated' (stored through setActivationCode) and 'tokensnActivatedInitial' (stored
    // through setMobileAppId) are both required; either one missing aborts the parse with
    // ServiceException.
    if (this.requestData.checkNextKey("tokensnActivated")) {
      this.requestData.readMatchingKey("tokensnActivated");
      activationData.setActivationCode(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'tokensnActivated'.");
    }
    if (this.requestData.checkNextKey("tokensnActivatedInitial")) {
      this.requestData.readMatchingKey("tokensnActivatedInitial");
      activationData.setMobileAppId(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'tokensnActivatedInitial'.");
    }
    // Optional 'downloadId' goes to setOtp here, whereas parseTokenSnActivatedRequest stores the
    // same key through setTokenSN.
    if (this.requestData.checkNextKey("downloadId")) {
      this.requestData.readMatchingKey("downloadId");
      activationData.setOtp(this.requestData.readValue(String.class));
    }
    this.requestData.skipObject();
    return activationData;
  }

  /**
   * Parses the request data into a {@link RecoverTokenResponse}.
   * @return parsed {@link RecoverTokenResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final RecoverTokenResponse parseDeactivationRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    RecoverTokenResponse deactivationData = new RecoverTokenResponse();
    // Same single-key shape as parseActivationRequest, but the required 'activationCode' value is
    // stored as the recovery code.
    if (this.requestData.checkNextKey("activationCode")) {
      this.requestData.readMatchingKey("activationCode");
      deactivationData.setRecoveryCode(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'activationCode'.");
    }
    this.requestData.skipObject();
    return deactivationData;
  }

  /**
   * Parses the request data into a {@link ValidateOtpResponse}.
   * @return parsed {@link ValidateOtpResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final ValidateOtpResponse parseValidatedRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    ValidateOtpResponse validationData = new ValidateOtpResponse();
    // 'validated' is the only key in this class read as Boolean; because a missing key throws, a
    // successful return always carries a value passed to setValid.
    if (this.requestData.checkNextKey("validated")) {
      this.requestData.readMatchingKey("validated");
      validationData.setValid(this.requestData.readValue(Boolean.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'validated'.");
    }
    this.requestData.skipObject();
    return validationData;
  }

  /**
   * Parses the request data into an {@link AccessTokenResponse}.
   * @return parsed {@link AccessTokenResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final AccessTokenResponse parseAccessTokenRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    AccessTokenResponse tokenData = new AccessTokenResponse();
    // 'accessToken' is required, and its string value becomes the access token of the result.
    if (this.requestData.checkNextKey("accessToken")) {
      this.requestData.readMatchingKey("accessToken");
      tokenData.setAccessToken(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'accessToken'.");
    }
    this.requestData.skipObject();
    return tokenData;
  }

  /**
   * Parses the request data into a {@link MigrateMobileTokenResponse}.
   * @return parsed {@link MigrateMobileTokenResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final MigrateMobileTokenResponse parseLookupRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    MigrateMobileTokenResponse lookupData = new MigrateMobileTokenResponse();
    // The key name 'activationCode' is shared by several parse methods, each storing it in a
    // different field; here it becomes the migration data.
    if (this.requestData.checkNextKey("activationCode")) {
      this.requestData.readMatchingKey("activationCode");
      lookupData.setMigrationData(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'activationCode'.");
    }
    this.requestData.skipObject();
    return lookupData;
  }

  /**
   * Parses the request data into a {@link MigrateMobileTokenToAnotherDeviceResponse}.
   * @return parsed {@link MigrateMobileTokenToAnotherDeviceResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final MigrateMobileTokenToAnotherDeviceResponse parseStatusRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    MigrateMobileTokenToAnotherDeviceResponse statusData = new MigrateMobileTokenToAnotherDeviceResponse();
    // 'activationCode' again, this time stored as the migration token; absence throws as in the
    // other single-key parsers.
    if (this.requestData.checkNextKey("activationCode")) {
      this.requestData.readMatchingKey("activationCode");
      statusData.setMigrationToken(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'activationCode'.");
    }
    this.requestData.skipObject();
    return statusData;
  }

  /**
   * Parses the request data into an {@link EnrollMobileTokenOnAnotherDeviceResponse}.
   * @return parsed {@link EnrollMobileTokenOnAnotherDeviceResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final EnrollMobileTokenOnAnotherDeviceResponse parseInitRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    EnrollMobileTokenOnAnotherDeviceResponse initData = new EnrollMobileTokenOnAnotherDeviceResponse();
    // 'activationCode' is stored as the enrollment token; absence throws ServiceException.
    if (this.requestData.checkNextKey("activationCode")) {
      this.requestData.readMatchingKey("activationCode");
      initData.setEnrollmentToken(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'activationCode'.");
    }
    this.requestData.skipObject();
    return initData;
  }

  /**
   * Parses the request data into an {@link ActivateTokenOnNewMobileAppResponse}.
   * @return parsed {@link ActivateTokenOnNewMobileAppResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final ActivateTokenOnNewMobileAppResponse parseTokenSnActivatedRequest() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    ActivateTokenOnNewMobileAppResponse activationData = new ActivateTokenOnNewMobileAppResponse();
    // The first three keys and their setters match parseTokenSnArchivedRequest exactly; only the
    // optional keys after them differ.
    if (this.requestData.checkNextKey("tokensnArchived")) {
      this.requestData.readMatchingKey("tokensnArchived");
      activationData.setUserId(this.requestData.readValue(String.class));
    }
    if (this.requestData.checkNextKey("tokensnActivated")) {
      this.requestData.readMatchingKey("tokensnActivated");
      activationData.setActivationCode(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'tokensnActivated'.");
    }
    if (this.requestData.checkNextKey("tokensnActivatedInitial")) {
      this.requestData.readMatchingKey("tokensnActivatedInitial");
      activationData.setMobileAppId(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'tokensnActivatedInitial'.");
    }
    // Optional 'sxsMobileApplicationId' goes to setOtp and optional 'downloadId' to setTokenSN;
    // both are tested only after the two required keys, in this sequence.
    if (this.requestData.checkNextKey("sxsMobileApplicationId")) {
      this.requestData.readMatchingKey("sxsMobileApplicationId");
      activationData.setOtp(this.requestData.readValue(String.class));
    }
    if (this.requestData.checkNextKey("downloadId")) {
      this.requestData.readMatchingKey("downloadId");
      activationData.setTokenSN(this.requestData.readValue(String.class));
    }
    this.requestData.skipObject();
    return activationData;
  }

  /**
   * Parses the request data into a {@link GetAllAssignedTokensListResponse}.
   * @return parsed {@link GetAllAssignedTokensListResponse}
   * @throws ServiceException error
   * @throws JsonWriteException error
   */
  protected final GetAllAssignedTokensListResponse parseAssignedTokensListResponse() throws ServiceException, JsonWriteException {
    this.requestData.beginObject();
    GetAllAssignedTokensListResponse assignedTokens = new GetAllAssignedTokensListResponse();
    // 'userId' is required and is read before the token list.
    if (this.requestData.checkNextKey("userId")) {
      this.requestData.readMatchingKey("userId");
      assignedTokens.setUserId(this.requestData.readValue(String.class));
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'userId'.");
    }
    // 'tokenListInfo' is required; its value is an array, and each element is parsed into a
    // TokenList.
    if (this.requestData.checkNextKey("tokenListInfo")) {
      this.requestData.readMatchingKey("tokenListInfo");
      this.requestData.beginArray();
      ArrayList<TokenList> tokenList = new ArrayList<>();
      // Loops until isArrayEnd reports the end of the array; an empty array yields an empty list
      // rather than null, so a successful return always has a list attached.
      while (!this.requestData.isArrayEnd()) {
        this.requestData.beginObject();
        TokenList tokenInfo = new TokenList();
        // Each element has five required keys, tested in the sequence tokenType, tokenStatusId and
        // tokenProfileId (read as Integer), then tokenSN and tokenProfileName (read as String); a
        // single missing key aborts the whole parse, so a partially filled list is never returned.
        if (this.requestData.checkNextKey("tokenType")) {
          this.requestData.readMatchingKey("tokenType");
          tokenInfo.setTokenType(this.requestData.readValue(Integer.class));
        } else {
          throw new RemoteService.ServiceException("Missing required request data field: 'tokenType'.");
        }
        if (this.requestData.checkNextKey("tokenStatusId")) {
          this.requestData.readMatchingKey("tokenStatusId");
          tokenInfo.setTokenStatusId(this.requestData.readValue(Integer.class));
        } else {
          throw new RemoteService.ServiceException("Missing required request data field: 'tokenStatusId'.");
        }
        if (this.requestData.checkNextKey("tokenProfileId")) {
          this.requestData.readMatchingKey("tokenProfileId");
          tokenInfo.setTokenProfileId(this.requestData.readValue(Integer.class));
        } else {
          throw new RemoteService.ServiceException("Missing required request data field: 'tokenProfileId'.");
        }
        if (this.requestData.checkNextKey("tokenSN")) {
          this.requestData.readMatchingKey("tokenSN");
          tokenInfo.setTokenSN(this.requestData.readValue(String.class));
        } else {
          throw new RemoteService.ServiceException("Missing required request data field: 'tokenSN'.");
        }
        if (this.requestData.checkNextKey("tokenProfileName")) {
          this.requestData.readMatchingKey("tokenProfileName");
          tokenInfo.setTokenProfileName(this.requestData.readValue(String.class));
        } else {
          throw new RemoteService.ServiceException("Missing required request data field: 'tokenProfileName'.");
        }
        // skipObject closes the current element before it is added, so the next loop test sees
        // either the following element or the end of the array.
        this.requestData.skipObject();
        tokenList.add(tokenInfo);
      }
      // The list is attached first, then endArray closes the array, so the final skipObject
      // applies to the outer object.
      assignedTokens.setTokenListInfo(tokenList);
      this.requestData.endArray();
    } else {
      throw new RemoteService.ServiceException("Missing required request data field: 'tokenListInfo'.");
    }
    this.requestData.skipObject();
    return assignedTokens;
  }

}
