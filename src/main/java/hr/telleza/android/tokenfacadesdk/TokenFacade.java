/*
 * Exposes locally stored one-time-password tokens to an app. Static methods activate, open and
 * check tokens, and each instance computes OTP, challenge-response, MAC and MDS values and drives
 * MTM server requests such as payment, recovery, push registration and PIN change. initialize must
 * receive the Application first, since it sets the context, data storage, PIN checker and tamper
 * evaluator that later calls read. Opened facades sit in a static cache keyed by alias, with
 * backup copies under alias plus backupSuffix. Server requests carry an OTP over a derived nonce,
 * and most public operations end by reporting a TokenEvent with a copy of the last detected
 * tampering types.
 */
package hr.telleza.android.tokenfacadesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.biometricssdk.IBiometricProgress;
import hr.telleza.android.customstorage.AlternateStorageLib;
import hr.telleza.android.customstorage.CustomDataStorage;
import hr.telleza.android.integrity.IAuthenticator;
import hr.telleza.android.integrity.DebuggingProbe;
import hr.telleza.android.integrity.DataTransformer;
import hr.telleza.android.integrity.EmulatorProbe;
import hr.telleza.android.integrity.HashProvider;
import hr.telleza.android.integrity.HexCodec;
import hr.telleza.android.integrity.HttpStreamConnection;
import hr.telleza.android.integrity.IntegrityChecker;
import hr.telleza.android.integrity.KeyRepository;
import hr.telleza.android.integrity.KeystoreAesCipher;
import hr.telleza.android.integrity.KeystoreRsaCipher;
import hr.telleza.android.integrity.MaskedCheck;
import hr.telleza.android.integrity.MtmClient;
import hr.telleza.android.integrity.NotificationParser;
import hr.telleza.android.integrity.OcraHandler;
import hr.telleza.android.integrity.OcraTimeSupport;
import hr.telleza.android.integrity.PackageVerifier;
import hr.telleza.android.integrity.PersistentTokenStore;
import hr.telleza.android.integrity.Converter;
import hr.telleza.android.integrity.FailureTrigger;
import hr.telleza.android.integrity.PinPolicyValidator;
import hr.telleza.android.integrity.RaspConfigMerger;
import hr.telleza.android.integrity.ReflectiveClockSource;
import hr.telleza.android.integrity.RemoteService;
import hr.telleza.android.integrity.EmulatorClockSource;
import hr.telleza.android.integrity.RootProbe;
import hr.telleza.android.integrity.SecureFileStorage;
import hr.telleza.android.integrity.SecureIvCipher;
import hr.telleza.android.integrity.SecurityModePositive;
import hr.telleza.android.integrity.StackTraceChecker;
import hr.telleza.android.integrity.TamperingDetector;
import hr.telleza.android.integrity.TamperingEvaluator;
import hr.telleza.android.integrity.TimeSourceAdapter;
import hr.telleza.android.integrity.TokenCalculator;
import hr.telleza.android.integrity.TokenCipher;
import hr.telleza.android.integrity.TokenConstants;
import hr.telleza.android.integrity.TokenDataTransformer;
import hr.telleza.android.integrity.TokenExchange;
import hr.telleza.android.integrity.TokenOperation;
import hr.telleza.android.integrity.TransportException;
import hr.telleza.android.integrity.CryptoUtils;
import hr.telleza.android.notificationsdk.payload.InitRecoveryNotificationPayload;
import hr.telleza.android.notificationsdk.payload.MACNotificationPayload;
import hr.telleza.android.notificationsdk.payload.StartRecoveryNotificationPayload;
import hr.telleza.android.rasp_sdk.config.RaspConfig;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.rasp_sdk.detection.callback.TamperingNotificationCallback;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ActivateTokenOnExistingMobileAppResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ActivateTokenOnNewMobileAppResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ChangeMobilePinResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.EnrollMobileTokenOnAnotherDeviceResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.GetAllAssignedTokensListResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.MigrateMobileTokenResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.MigrateMobileTokenToAnotherDeviceResponse;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.RecoverTokenResponse;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.PinConfiguration;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;

/**
 * Final class with a private constructor, so instances come only from the static activation and
 * loading paths below, which put them into tokenCache on success. Static fields hold process-wide
 * state shared by every facade; instance fields describe one opened token.
 */
public final class TokenFacade {

    /**
     * Used in three ways: wrapKey.derive(unwrapKey, false) gives the nonce for most MTM calls,
     * wrapKey.derive(nonceSeed, false) gives the one in activateToken, and validateApplicationName
     * refuses an application name equal to wrapKey for main tokens.
     */
    private static final SecureBuffer wrapKey = RandomValueFactory.create().v().M().v().e().w().e().ar().b();
    private static final SecureBuffer unwrapKey = RandomValueFactory.create().ad().w().U().X().ap().c().e().b();
    /**
     * Key under which dataStorage keeps the MTM secret. activateOnNewApp saves the server OTP
     * there, activateOnExistingApp sends it back, and push registration and recovery on main
     * tokens load it. Whether it exists decides which activation path activateAndStore takes.
     */
    private static final SecureBuffer tokenSecretAlias = RandomValueFactory.create().v().M().v().X().e().ac().ao().al().F().ag().X().m().f().f().X().al().ah().b();
    private static final SecureBuffer nonceSeed = RandomValueFactory.create().ad().w().U().X().d().T().ap().x().C().N().X().U().O().x().b();
    /**
     * Appended to an alias to name the backup copy of a token. isBackupToken treats any alias
     * containing it as a backup, and splitTokenName strips its length from the end to get the main
     * alias back.
     */
    private static final SecureBuffer backupSuffix = RandomValueFactory.create().X().ap().f().ac().p().m().F().ae().f().l().ag().b();
    /**
     * Each path below is appended to serverInfo.getMTMProxyURL() to form the endpoint of one MTM
     * request, and the call sites fix which path goes with which request; this one serves
     * activateOnExistingApp and the next serves activateOnNewApp.
     */
    private static final SecureBuffer createTokenPath = RandomValueFactory.create().m().p().s().al().aj().m().s().ag().w().ac().S().ag().G()
            .ad().G().N().L().al().l().s().al().G().V().e().ac().ao().al().F().ag().ap().f().f().b();
    private static final SecureBuffer createTokenV2Path = RandomValueFactory.create().m().p().s().al().aj().m().s().ag().w().ac().S().ag().G()
            .ad().G().x().ag().g().e().ac().ao().al().F().ag().ap().f().f().b();
    /**
     * Shared by both activation paths for the requestAccessToken step, whose result becomes the
     * serial stored in the backup table.
     */
    private static final SecureBuffer confirmTokenPath = RandomValueFactory.create().V().ag().s().ap().p().p().ag().l().l().w().ac().S().ag().G().b();
    /**
     * Main tokens register for push on this path with a nonce; backup tokens use
     * registerPushTokenPath instead and send no nonce.
     */
    private static final SecureBuffer registerPushPath = RandomValueFactory.create().k().ag().V().al().l().s().ag().k().e().ac().ao().al().F().ag()
            .ap().f().f().F().al().p().m().s().al().ac().G().at().ac().k().U().K().l().I().q().al().s().I().O().ah().b();
    private static final SecureBuffer registerPushTokenPath = RandomValueFactory.create().k().ag().V().al().l().s().ag().k().e().ac().ao().al().F().ag()
            .ap().f().f().F().al().p().m().s().al().ac().G().at().ac().k().U().K().l().I().ak().l().al().G().V().ap().p().p().ag().l().l().w().ac().S().ag().G().b();
    /**
     * This path and startRecoveryPath serve the two recovery requests, each of which sends the
     * token id and a hashed secret.
     */
    private static final SecureBuffer initRecoveryPath = RandomValueFactory.create().al().G().al().s().B().ag().p().ac().aj().ag().k().ae().U().k().ac().p().ag()
            .l().l().at().ac().k().w().ac().S().ag().G().b();
    private static final SecureBuffer startRecoveryPath = RandomValueFactory.create().l().s().m().k().s().B().ag().p().ac().aj().ag().k().ae()
            .U().k().ac().p().ag().l().l().at().ac().k().w().ac().S().ag().G().b();
    /**
     * Used by recoverTokenInternal to request recovery codes, not by any of the loading methods
     * despite the name.
     */
    private static final SecureBuffer loadTokenPath = RandomValueFactory.create().k().ag().p().ac().aj().ag().k().w().ac().S().ag().G().b();
    private static final SecureBuffer confirmPaymentPath = RandomValueFactory.create().p().ac().G().j().al().k().ai().U().m().ae().ai().ag().G().s().b();
    private static final SecureBuffer rejectPaymentPath = RandomValueFactory.create().k().ag().J().ag().p().s().U().m().ae().ai().ag().G().s().b();
    private static final SecureBuffer migrateTokenPath = RandomValueFactory.create().ai().al().V().k().m().s().ag().e().ac().ao().al().F().ag().w().ac().S().ag().G().b();
    /**
     * Used only by activateToken, the changePin flow, to get the code prefix and suffix for
     * re-activation.
     */
    private static final SecureBuffer activationPath = RandomValueFactory.create().p().I().m().G().V().ag().e().ac().ao().al().F().ag().U().al().G().b();
    private static final SecureBuffer assignedTokensPath = RandomValueFactory.create().V().ag().s().ap().F().F().ap().l().l().al().V().G().ag().ah().w().ac().S().ag().G().l().z().al().l().s().b();
    private static final SecureBuffer blockTokenPath = RandomValueFactory.create().ao().F().ac().p().S().w().ac().S().ag().G().b();
    private static final SecureBuffer enableTokenPath = RandomValueFactory.create().ag().G().m().ao().F().ag().w().ac().S().ag().G().b();
    /**
     * Used by verifyTokenOnServer when a PIN has to be confirmed by the server.
     */
    private static final SecureBuffer checkTokenPath = RandomValueFactory.create().aj().m().F().al().ah().m().s().ag().ad().s().f().b();
    private static final SecureBuffer validateOtpPath = RandomValueFactory.create().aj().m().F()
            .al().ah().m().s().ag().ad().s().f().B().ag().l().s().k().al().p().s().ag().ah().b();
    private static final SecureBuffer migrateToAnotherPath = RandomValueFactory.create().ai().al().V().k().m().s().ag().e().ac().ao().al().F().ag().w().ac().S().ag().G().w().ac().ap().G().ac().s().I().ag().k().c().ag().aj().al().p().ag().b();
    private static final SecureBuffer enrollPath = RandomValueFactory.create().ag().G().k().ac().F().F().e().ac().ao().al().F().ag().w().ac().S().ag().G().ad().G().ap().G().ac().s().I().ag().k().c().ag().aj().al().p().ag().b();
    private static final SecureBuffer loginPath = RandomValueFactory.create().F().ac().V().al().G().Y().ae().e().ac().ao().al().F().ag().w().ac().S().ag().G().b();

    /**
     * Assigned only in ensureBiometricsReady, which creates a BiometricAuthenticator the first
     * time it runs; verifyBiometric and isBiometricsAvailable read it.
     */
    private static IAuthenticator biometricAuth;
    /**
     * Set by initialize; isPinStrong dereferences it, so isPinStrong needs initialize to have run.
     */
    private static PinPolicyValidator pinStrengthChecker;
    /**
     * The TamperingEvaluator built in initialize. Every protected calculation and the
     * tampering-type reset in activateAndStore go through its detect method, which receives the
     * real operation, a mimic counterpart and a FailureTrigger.
     */
    private static TamperingDetector operationRunner;
    /**
     * Set by initializeRasp to a PostingTamperingCallback wrapper and null until then; protected
     * calculations pass whatever value it holds at the time to detect.
     */
    private static TamperingNotificationCallback tamperingCallback;
    /**
     * Package-visible repository of stored slot tables. This class assigns it only in the
     * four-argument containsToken, which builds a PersistentTokenStore from the SecureFileStorage
     * passed on that first call; SecureFileStorage arguments given on later calls are not used.
     */
    static KeyRepository tokenStorage;
    /**
     * Key-value store set by initialize. It holds the MTM secret and the keystore-encrypted PIN
     * and storage-key blobs that the biometric securing methods save, each under the alias plus a
     * TokenConstants suffix.
     */
    private static AlternateStorageLib dataStorage;
    private static Context appContext;
    /**
     * Opened facades by alias, backup copies under alias plus backupSuffix. isTokenReady and
     * getToken read only this map while hasToken asks tokenStorage, so a token can be stored on
     * the device without being loaded here.
     */
    private static final Map<String, TokenFacade> tokenCache = new HashMap<>();
    /**
     * Starts as the no-op instance and is replaced by registerTokenEventCallback with a
     * PostingTokenEventCallback wrapper; each event in this class goes through it.
     */
    private static TokenEventCallback eventCallback = NoOpTokenEventCallback.getInstance();
    /**
     * Last set of detected tampering types, replaced as a whole by TamperingTypesResetter and
     * recordTampering. Events receive a copy, so a later clear does not change what a callback
     * already holds.
     */
    static final Set<DetectedTamperingType> tamperingTypes = new HashSet<>();
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Merged RASP configuration handed to each detect call; it is zero until initializeRasp
     * replaces it.
     */
    private static ProtectedValue raspFlags = ProtectedValue.ofInt(0);

    /**
     * The primary calculator and transformer work on tokenStruct; the secondary pair works on a
     * second table loaded separately and reset right after construction. getTokenId reads the
     * primary calculator.
     */
    TokenCalculator primaryCalculator;
    TokenCalculator secondaryCalculator;
    DataTransformer primaryTransformer;
    DataTransformer secondaryTransformer;
    /**
     * Random AES key under which the stored table is kept when advanced biometrics are on.
     * secureTokenWithAdvancedBiometrics and loadTokenInternal set it, and afterTokenOperation
     * re-stores the table with it.
     */
    ProtectedValue storageKey;
    /**
     * Chooses storeKeyWithStorageKey over storeKey in afterTokenOperation; set on the
     * advanced-biometric load path and cleared when that protection is removed.
     */
    boolean advancedBiometricsSecured;
    String tokenName;
    SlotTable tokenStruct;

    /**
     * Becomes false after deleteTokenFromStorage and after evictFromCache removes this name's
     * cache entry; most instance operations throw TokenException(-2) while it is false.
     */
    private boolean usable;

    /**
     * A facade is usable only with a non-null, non-empty alias and a non-null table; for example
     * new TokenFacade("", slots) starts unusable. Calculators and transformers are left for the
     * caller to set.
     */
    private TokenFacade(String alias, SlotTable slots) {
        tokenName = alias;
        tokenStruct = slots;
        usable = tokenName != null && tokenName.length() != 0 && tokenStruct != null;
    }

    /**
     * Computes an OTP over the given buffer through the tamper evaluator, with
     * CalculateOtpOperation as the real work and MimicCalculateOtpOperation as its counterpart.
     * Server requests pass their nonce here and send the result alongside it, and
     * prepareApplicationName passes an application name.
     */
    private SecureBuffer runProtected(SecureBuffer alias)  throws TokenException{
        return operationRunner.detect(tamperingCallback, raspFlags.intValue(),
                new CalculateOtpOperation(this, alias),
                new MimicCalculateOtpOperation(this, alias),
                new FailureTrigger(), null);
    }

    /**
     * Two-input variant for challenge-response: calculateCR passes the challenge and application
     * name, and recoverTokenInternal passes the token serial and application name.
     */
    private SecureBuffer runProtectedPair(SecureBuffer a, SecureBuffer b) throws TokenException {
        return operationRunner.detect(tamperingCallback, raspFlags.intValue(),
                new CalculateCrOperation(this, a, b),
                new MimicCalculateCrOperation(this, a, b),
                new FailureTrigger(), null);
    }

    /**
     * Re-activates this token under a new secret. changePin passes the old PIN
     * and the new PIN: the old one opens the token, the new one protects the
     * re-activated copy. Refused while either kind of biometric protection is present.
     */
    private TokenFacade activateToken(Context context, CharArrayExt oldPin, CharArrayExt newPin, ServerInfo serverInfo, SecureFileStorage secureFileStorage) throws TokenException {
        if (!usable) {
            throw new TokenException(-2);
        }
        if (isTokenSecuredWithBiometrics(tokenName)) {
            throw new TokenException(-108);
        }
        if (isTokenSecuredWithAdvancedBiometrics(tokenName)) {
            throw new TokenException(-111);
        }
        // This nonce comes from nonceSeed rather than unwrapKey, unlike the nonces of the other
        // MTM requests in this class.
        SecureBuffer nonce = wrapKey.derive(nonceSeed, false);
        try {
            // 1. Open the existing token and get new activation codes from the server
            String tokenNameTemp = tokenName;
            // The token is opened again with the old PIN before any server request, and the facade
            // opened here, not this one, supplies the token id and the OTP sent to the server.
            TokenFacade tokenTemp = openTokenChecked(tokenNameTemp, oldPin, false);
            ChangeMobilePinResponse changeMobilePinResponse = new MtmClient(context,
                    new HttpStreamConnection(context,
                            serverInfo.getMTMProxyURL().toString() + activationPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .changeMobilePin(serverInfo.getOrganizationId(), tokenTemp.getTokenId(), nonce.toString(), tokenTemp.runProtected(nonce).toString());

            // main and backup token names
            Pair<String, String> splitTokenNames = splitTokenName(tokenNameTemp);

            // 2. Ensure backups
            if (tokenStorage.ensureBackups(splitTokenNames.getFirst()) && tokenStorage.ensureBackups(splitTokenNames.getSecond())) {
                // Reached only when both ensureBackups calls returned true; the && skips the
                // backup name's call when the main name's returns false. Inside, eviction clears
                // usable when this name was cached, and activateAndStore then throws -5 if
                // tokenStorage still reports the alias as stored, which lands in the catch below.
                try {
                    // 3. Release token
                    if (usable) evictFromCache();

                    // 4. Activate the new token (with the received codes)
                    TokenFacade tempFacade = activateAndStore(context, tokenName, CharArrayExt.valueOf(changeMobilePinResponse.getCodePrefix()), CharArrayExt.valueOf(changeMobilePinResponse.getCodeSuffix()), newPin, serverInfo, secureFileStorage);

                    // 5. Check the backups after the activation
                    if (tokenStorage.deleteBackups(splitTokenNames.getFirst()) && tokenStorage.deleteBackups(splitTokenNames.getSecond())) {
                        return tempFacade;
                    } else {
                        // Here the new activation is already stored, but at least one
                        // deleteBackups call returned false; the -9 travels through the catch
                        // below and then the TokenException catch unchanged.
                        throw new TokenException(-9);
                    }
                } catch (Exception e) {
                    // Any failure after both backups were ensured hands both names to
                    // restoreBackups, and then reaches the caller.
                    tokenStorage.restoreBackups(splitTokenNames.getFirst());
                    tokenStorage.restoreBackups(splitTokenNames.getSecond());
                    throw e;
                }
            }
        } catch (TransportException e) {
            // Transport failures become -140, as in every other MTM request of this class.
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // Response indicates some server error, return the original error code.
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            // Anything that is not a transport, service or token error, such as a runtime failure
            // in the storage calls, becomes -1.
            throw new TokenException(-1);
        }
        // Reached when either ensureBackups call returns false.
        return null;
    }

    /**
     * Recovers a token by opening it with newCardSecret, asking the MTM server for recovery codes
     * and re-activating the main alias with password as the new PIN. The public recoverToken
     * overloads pass this facade's name as tokenAlias, the challenge as tokenSN, and oldPin and
     * pin as newCardSecret and password; decryptionKey is null unless a recovery key was given.
     * Storage handling follows activateToken: backups, eviction, activation, backup deletion,
     * restore on failure.
     */
    private TokenFacade recoverTokenInternal(Context context, ServerInfo serverInfo, String applicationName, String tokenAlias, String tokenSN, CharArrayExt newCardSecret, CharArrayExt password, SecureBuffer decryptionKey) throws TokenException {
        // Either kind of biometric protection blocks recovery, with the same codes activateToken
        // uses.
        if (isTokenSecuredWithBiometrics(tokenAlias)) {
            throw new TokenException(-108);
        }
        if (isTokenSecuredWithAdvancedBiometrics(tokenAlias)) {
            throw new TokenException(-111);
        }
        try {
            // 1. Get token for future use
            TokenFacade foundToken = openTokenChecked(tokenAlias, newCardSecret, false);
            // For a backup alias a recovery key is required (-127 without one), and this facade's
            // own name must also be a backup alias (-130), both before any server request.
            if (isBackupToken(tokenAlias)) {
                if (decryptionKey == null) {
                    throw new TokenException(-127);
                }
                if (!isBackupToken(tokenName)) {
                    throw new TokenException(-130);
                }
                // The RECOVERY_SECRET attribute in this facade's tokenStruct is decrypted with a
                // SecureIvCipher keyed by decryptionKey and written back into the same attribute
                // set; any TokenException from this step becomes -129.
                try {
                    // decrypt the stored recovery secret with the given key and store it back
                    AttributeSet attr = tokenStruct.findSlot(TokenConstants.Sections.RECOVERY, TokenConstants.Slots.RECOVERY);
                    ProtectedValue value = attr.findValue(TokenConstants.Attributes.RECOVERY_SECRET.getId());
                    TokenCipher ciph = new SecureIvCipher(decryptionKey);
                    ProtectedValue decryptedValue = new ProtectedValue(ciph.decrypt(value.decrypt(CryptoUtils.plainCipher(),
                            null), null));
                    attr.put(TokenConstants.Attributes.RECOVERY_SECRET.getId(), decryptedValue);
                } catch (TokenException e) {
                    throw new TokenException(-129);
                }
            }
            // 2. Get new activation codes from the server
            MtmClient userService = new MtmClient(context,
                    new HttpStreamConnection(context,
                            serverInfo.getMTMProxyURL().toString() + loadTokenPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
            // The OTP sent is a challenge-response over tokenSN and the application name, computed
            // by the facade just opened with newCardSecret.
            RecoverTokenResponse recoveryResponse = userService.recoverToken(serverInfo.getOrganizationId(), foundToken.getTokenId(),
                    applicationName, foundToken.runProtectedPair(SecureBuffer.fromString(tokenSN), SecureBuffer.fromString(applicationName)).toString());

            // main and backup token names
            Pair<String, String> splitTokenNames = splitTokenName(tokenAlias);

            // 3. Ensure backups
            if (tokenStorage.ensureBackups(splitTokenNames.getFirst()) && tokenStorage.ensureBackups(splitTokenNames.getSecond())) {

                // Activation always targets the main alias from splitTokenName, even when a backup
                // alias was passed in, and password becomes the PIN of the new entry. The new
                // SecureFileStorage only matters if tokenStorage does not exist yet.
                try {
                    // 4. Release token
                    if (usable) evictFromCache();
                    // 5. Activate the new token (with the received codes)
                    TokenFacade recoveredToken = activateAndStore(context, splitTokenNames.getFirst(), CharArrayExt.valueOf(recoveryResponse.getRecoveryCodePrefix()),
                            CharArrayExt.valueOf(recoveryResponse.getRecoveryCodeSuffix()), password, serverInfo,
                            new SecureFileStorage(getAndroidId()));

                    // 6. Check the backups after the activation
                    if (tokenStorage.deleteBackups(splitTokenNames.getFirst()) && tokenStorage.deleteBackups(splitTokenNames.getSecond())) {
                        return recoveredToken;
                    } else {
                        throw new TokenException(-9);
                    }
                } catch (Exception e) {
                    tokenStorage.restoreBackups(splitTokenNames.getFirst());
                    tokenStorage.restoreBackups(splitTokenNames.getSecond());
                    throw e;
                }
            }
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // Response indicates some server error, return the original error code.
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }

        return null;
    }

    /**
     * Two modes. With advancedBiometrics set, the UNWRAP_KEY RSA pair decrypts the PIN saved under
     * AGREEMENT_KEY, and a keystore AES key decrypts the random storage key saved under
     * BACKUP_KEY. Without it, the MAC_KEY RSA pair decrypts the PIN saved under HASH_KEY and the
     * token opens normally.
     */
    private static TokenFacade loadTokenInternal(Context context, String name, CancellationSignal cancellationSignal, IBiometricProgress biometricProgress, boolean preventAutoKeySelection, boolean advancedBiometrics, CharArrayExt secret, boolean promptFirst) throws TokenException {
        TokenFacade returnToken;

        // case where it is not possible to use biometrics
        if (!isBiometricsAvailable() || (!isTokenSecuredWithBiometrics(name) && !isTokenSecuredWithAdvancedBiometrics(name))) {
            // This check runs before any prompt, so a device that cannot authenticate or a token
            // with neither kind of biometric key fails with -104 without showing anything.
            throw new TokenException(-104);
        }
        // Callers pass false when they already showed the prompt, as the reload methods do, or
        // need none, as verifyPin does when it supplies the PIN as secret.
        if (promptFirst) {
            verifyBiometric(context, cancellationSignal, preventAutoKeySelection, biometricProgress);
        }
        try {
            TokenCipher cryptor;
            if (advancedBiometrics) {
                cryptor = new KeystoreRsaCipher(name, TokenConstants.UNWRAP_KEY);
                byte[] loadData = dataStorage.loadData(name + TokenConstants.AGREEMENT_KEY.toString());
                // The keystore AES key for this alias decrypts the BACKUP_KEY blob into the random
                // storage key that secureTokenWithAdvancedBiometrics generated and saved.
                byte[] decryptedKey = new KeystoreAesCipher(name).decrypt(dataStorage.loadData(name + TokenConstants.BACKUP_KEY.toString()), null);
                ProtectedValue protectedValue = new ProtectedValue(decryptedKey);
                // With no secret the PIN itself is recovered from the AGREEMENT_KEY blob;
                // verifyPin supplies the PIN it was given instead, in which case the blob is read
                // but not decrypted.
                if (secret == null) {
                    CharArrayExt bytes = CharArrayExt.valueOf(new SecureBuffer(new ProtectedValue(cryptor.decrypt(loadData, null))));
                    returnToken = loadTokenFromStorage(context, name, bytes, new SecureFileStorage(getAndroidId()), false, true, protectedValue);
                    // The recovered PIN is recycled as soon as the token is loaded.
                    bytes.recycle();
                } else {
                    returnToken = loadTokenFromStorage(context, name, secret, new SecureFileStorage(getAndroidId()), false, true, protectedValue);
                }
                // This key is kept on the facade so that afterTokenOperation can re-store the table under
                // the same key.
                returnToken.storageKey = protectedValue;
                // Both byte arrays are wiped once the token has been loaded and storageKey set.
                BiometricAuthenticator.clearBytes(loadData);
                BiometricAuthenticator.clearBytes(decryptedKey);
            } else {
                cryptor = new KeystoreRsaCipher(name, TokenConstants.MAC_KEY);
                byte[] hashKey = dataStorage.loadData(name + TokenConstants.HASH_KEY.toString());
                // The basic path saved the PIN bytes from the caller's buffer, so the decrypted
                // bytes are turned back into text and the token is opened exactly as a PIN login
                // would.
                CharArrayExt storedSecret = CharArrayExt.valueOf(new String(cryptor.decrypt(hashKey, null)));
                returnToken = openTokenChecked(name, storedSecret, false);
                storedSecret.recycle();
            }
        } catch (UnrecoverableKeyException e) {
            // A keystore key that can no longer be recovered is reported as -124.
            throw new TokenException(-124);
        } catch (TokenException e) {
            // Rethrowing with only the code drops the message and cause of the original exception.
            throw new TokenException(e.getCode());
        }
        return returnToken;
    }

    /**
     * Activates a new token: runs the exchange against the DSKPP proxy, stores the primary table
     * under the alias with the PIN, then registers the token with the MTM server on the
     * existing-app or new-app path. Synchronized on the class, so concurrent activations run one
     * after the other. Failures from the nonce derivation onwards call removeToken before being
     * mapped.
     */
    private static synchronized TokenFacade activateAndStore(Context context, String tokenAlias, CharArrayExt organizationSN, CharArrayExt activationCode, CharArrayExt pin, ServerInfo serverInfo, SecureFileStorage secureFileStorage) throws TokenException {
        // -5 for an alias already in storage and -10 for a backup alias: activation creates only
        // main tokens, and the backup entry is written by the MTM step below.
        if (containsToken(context, tokenAlias, secureFileStorage, false)) {
            throw new TokenException(-5);
        }
        if (isBackupToken(tokenAlias)) {
            throw new TokenException(-10);
        }
        // The resetter is passed as both the real and the mimic operation with no tampering
        // callback, so whichever detect runs, its convert replaces tamperingTypes and the
        // ACTIVATE_AND_LOAD event reports this run's findings.
        TamperingTypesResetter resetter = new TamperingTypesResetter();
        operationRunner.detect(null, raspFlags.intValue(), resetter, resetter, new FailureTrigger(), null);
        try {
            ArrayList<HttpStreamConnection.Header> headers = new ArrayList<>();
            // Headers for the DSKPP proxy carry the content type and the organization and service
            // ids as decimal strings.
            headers.add(new HttpStreamConnection.Header("Content-Type", TokenExchange.defaultSettings.toString()));
            headers.add(new HttpStreamConnection.Header("X-Organization-ID", Integer.toString(serverInfo.getOrganizationId())));
            headers.add(new HttpStreamConnection.Header("X-Service-ID", Integer.toString(serverInfo.getServiceId())));
            HttpStreamConnection http = new HttpStreamConnection(context, serverInfo.getDskppProxyURL().toString(),
                    headers,
                    MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates()));
            TokenOperation tokenExchange = new TokenExchange(http, serverInfo.getPublicKeyModulus(), serverInfo.getPublicKeyExponent());
            SecureBuffer clientId = organizationSN.toSecureBuffer();
            SecureBuffer code = activationCode.toSecureBuffer();
            SecureBuffer dskppProxyURL = serverInfo.getDskppProxyURL();
            serverInfo.getLanguage().toString();
            // The exchange returns two tables: the first becomes the primary token and the second
            // the backup table that the MTM step fills and stores under alias plus backupSuffix.
            Pair<SlotTable, SlotTable> t = tokenExchange.activate(clientId, code, dskppProxyURL);
            SlotTable primSlots = t.getFirst();
            SlotTable backupSlots = t.getSecond();

            TokenFacade facade = new TokenFacade(tokenAlias, primSlots);
            facade.primaryCalculator = new OcraHandler(primSlots);
            facade.primaryTransformer = new TokenDataTransformer(primSlots);

            // The primary table is stored before any server registration, which is why later
            // failures must remove it; the secondary table is then read back from storage with the
            // same PIN.
            tokenStorage.storeKey(tokenAlias, primSlots, pin.toSecureBuffer());

            // the stored token is read back
            SlotTable bslots = tokenStorage.loadKey(tokenAlias, pin.toSecureBuffer());
            facade.secondaryCalculator = new OcraHandler(bslots);
            facade.secondaryCalculator.resetState();
            facade.secondaryTransformer = new TokenDataTransformer(bslots);
            facade.secondaryTransformer.reset();

            try {
                SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
                // A saved MTM secret selects the existing-app path. If the server rejects it with
                // code 42, the secret is removed and the new-app path runs once, which saves a
                // fresh one; other service errors fall through to the cleanup below.
                if (dataStorage.exists(tokenSecretAlias.toString())) {
                    try {
                        return activateOnExistingApp(context, tokenAlias, pin, serverInfo, primSlots, backupSlots, facade, bslots, nonce);
                    } catch (RemoteService.ServiceException e) {
                        if (e.getCode() == 42) {
                            dataStorage.remove(tokenSecretAlias.toString());
                            return activateOnNewApp(context, tokenAlias, pin, serverInfo, primSlots, backupSlots, facade, bslots, nonce);
                        } else {
                            throw e;
                        }
                    }
                } else {
                    return activateOnNewApp(context, tokenAlias, pin, serverInfo, primSlots, backupSlots, facade, bslots, nonce);
                }
            } catch (TransportException e) {
                // cleanup leftover if any
                removeToken(tokenAlias);
                throw new TokenException(-140);
            } catch (RemoteService.ServiceException e) {
                // cleanup leftover if any
                removeToken(tokenAlias);
                // response indicates some server error, return the original error code
                throw new TokenException(e.getCode());
            } catch (Exception e) {
                // cleanup leftover if any
                removeToken(tokenAlias);
                // Everything other than transport and service errors, including a TokenException
                // thrown by activateOnExistingApp or activateOnNewApp, ends up here as code 27.
                throw new TokenException(27);
            }
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(27);
        }
    }

    /**
     * Registers the freshly activated token with the MTM server using the MTM secret saved by an
     * earlier activation, then requests the serial with requestAccessToken. Both requests carry an
     * OTP computed over the same nonce. Service and transport exceptions propagate unchanged so
     * that activateAndStore can react to code 42 and map the rest.
     */
    private static TokenFacade activateOnExistingApp(Context context, String tokenAlias, CharArrayExt pin, ServerInfo serverInfo, SlotTable primSlots, SlotTable backupSlots, TokenFacade facade, SlotTable bslots, SecureBuffer nonce) throws RemoteService.ServiceException, TransportException, TokenException {
        // MTM client instantiation
        MtmClient userService = new MtmClient(context,
                new HttpStreamConnection(context,
                        serverInfo.getMTMProxyURL().toString() + createTokenPath.toString(), Collections.emptyList(),
                        MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
        ActivateTokenOnExistingMobileAppResponse activateTokenOnExistingMobileAppResponse = userService.activateTokenOnExistingMobileApp(
                serverInfo.getOrganizationId(),
                dataStorage.loadString(tokenSecretAlias.toString()),
                facade.getTokenId(),
                5,
                facade.runProtected(nonce).toString(),
                nonce.toString());
        RemoteService service = new MtmClient(context,
                new HttpStreamConnection(context,
                        serverInfo.getMTMProxyURL().toString() + confirmTokenPath.toString(), Collections.emptyList(),
                        MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
        String serial;
        // A TokenException from the access-token request becomes -128, which activateAndStore then
        // reports as 27 after removing the stored entries.
        try {
            serial = service.requestAccessToken(serverInfo.getOrganizationId(),
                    activateTokenOnExistingMobileAppResponse.getActivationCode(),
                    facade.runProtected(nonce).toString()).getAccessToken();
        } catch (TokenException e) {
            throw new TokenException(-128);
        }

        // The backup table receives the serial (stored in PIN-plus-application-id mode) and the
        // stored MTM secret (stored in mode none). readStoredSecret later reads that secret back
        // from DEFAULT_PIN_ID.
        backupSlots.getAttributes().store(TokenConstants.DEFAULT_SERIAL.getId(), SecureBuffer.fromString(serial).getValue(), SecurityModePositive.withPinWithApplicationId, true);
        backupSlots.getAttributes().store(TokenConstants.DEFAULT_PIN_ID.getId(), SecureBuffer.fromString(dataStorage.loadString(tokenSecretAlias.toString())).getValue(), SecurityModePositive.none, true);
        tokenStorage.storeKey(tokenAlias + backupSuffix.toString(), backupSlots, pin.toSecureBuffer());

        // If the server returns a different token id, overwrite the local data with it.
        if (!facade.getTokenId().equals(activateTokenOnExistingMobileAppResponse.getActivationCode())) {
            // setValue is applied to the primary, backup and secondary tables so the cached facade
            // and both stored entries carry the server's activation code; the secondary table
            // bslots is updated in memory only.
            primSlots.setValue(SecureBuffer.fromString(activateTokenOnExistingMobileAppResponse.getActivationCode()));
            backupSlots.setValue(SecureBuffer.fromString(activateTokenOnExistingMobileAppResponse.getActivationCode()));
            bslots.setValue(SecureBuffer.fromString(activateTokenOnExistingMobileAppResponse.getActivationCode()));
            tokenStorage.storeKey(tokenAlias, primSlots, null);
            tokenStorage.storeKey(tokenAlias + backupSuffix.toString(), backupSlots, null);
        }
        // The facade is cached only after every server request and store above has succeeded.
        tokenCache.put(tokenAlias, facade);
        return facade;
    }

    /**
     * New-app activation. It mirrors activateOnExistingApp, but the OTP returned by the server takes the
     * place of the stored secret.
     */
    private static TokenFacade activateOnNewApp(Context context, String tokenAlias, CharArrayExt pin, ServerInfo serverInfo, SlotTable primSlots, SlotTable backupSlots, TokenFacade facade, SlotTable bslots, SecureBuffer nonce) throws RemoteService.ServiceException, TransportException, TokenException {
        // MTM client instantiation
        MtmClient userService = new MtmClient(context,
                new HttpStreamConnection(context,
                        serverInfo.getMTMProxyURL().toString() + createTokenV2Path.toString(), Collections.emptyList(),
                        MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
        ActivateTokenOnNewMobileAppResponse activateTokenOnNewMobileAppResponse = userService.activateTokenOnNewMobileApp(
                serverInfo.getOrganizationId(),
                facade.getTokenId(),
                5,
                facade.runProtected(nonce).toString(),
                nonce.toString());
        RemoteService service = new MtmClient(context,
                new HttpStreamConnection(context,
                        serverInfo.getMTMProxyURL().toString() + confirmTokenPath.toString(), Collections.emptyList(),
                        MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
        String serial;
        try {
            serial = service.requestAccessToken(serverInfo.getOrganizationId(),
                    activateTokenOnNewMobileAppResponse.getActivationCode(),
                    facade.runProtected(nonce).toString()).getAccessToken();
        } catch (TokenException e) {
            throw new TokenException(-128);
        }

        backupSlots.getAttributes().store(TokenConstants.DEFAULT_SERIAL.getId(), SecureBuffer.fromString(serial).getValue(), SecurityModePositive.withPinWithApplicationId, true);
        // Unlike the existing-app path, DEFAULT_PIN_ID receives the OTP from this response, the
        // same value later saved as the MTM secret.
        backupSlots.getAttributes().store(TokenConstants.DEFAULT_PIN_ID.getId(), SecureBuffer.fromString(activateTokenOnNewMobileAppResponse.getOtp()).getValue(), SecurityModePositive.none, true);
        tokenStorage.storeKey(tokenAlias + backupSuffix.toString(), backupSlots, pin.toSecureBuffer());

        // This emptiness check runs after the backup table has been stored; its -1 reaches
        // activateAndStore, where removeToken deletes both entries and the caller sees 27.
        if (activateTokenOnNewMobileAppResponse.getOtp().isEmpty()) {
            throw new TokenException(-1);
        }
        // If the server returns a different token id, overwrite the local data with it.
        if (!facade.getTokenId().equals(activateTokenOnNewMobileAppResponse.getActivationCode())) {
            primSlots.setValue(SecureBuffer.fromString(activateTokenOnNewMobileAppResponse.getActivationCode()));
            backupSlots.setValue(SecureBuffer.fromString(activateTokenOnNewMobileAppResponse.getActivationCode()));
            bslots.setValue(SecureBuffer.fromString(activateTokenOnNewMobileAppResponse.getActivationCode()));
            tokenStorage.storeKey(tokenAlias, primSlots, null);
            tokenStorage.storeKey(tokenAlias + backupSuffix.toString(), backupSlots, null);
        }
        tokenCache.put(tokenAlias, facade);
        // The secret is saved last, so any earlier failure leaves no entry. The next activation
        // then takes this new-app path again, not activateOnExistingApp.
        dataStorage.save(tokenSecretAlias.toString(), activateTokenOnNewMobileAppResponse.getOtp());
        return facade;
    }

    /**
     * Opens a stored token, or its backup copy when ensureBackupToken is true, by appending
     * backupSuffix first. The biometric flag chooses between loading with a storage key for
     * advanced biometrics and a plain PIN open through openToken. A missing entry gives -6, and
     * unexpected exceptions become -1 with the original message and cause.
     */
    private static TokenFacade loadTokenFromStorage(Context context, String alias, CharArrayExt password, SecureFileStorage fileStorage, boolean ensureBackupToken, boolean biometric, ProtectedValue protectedValue) throws TokenException {
        if (ensureBackupToken) alias += backupSuffix.toString();
        // containsToken also creates tokenStorage on its first call, from the fileStorage passed
        // here.
        if (containsToken(context, alias, fileStorage, false)) {
            try {
                TokenFacade facade;
                if (biometric) {
                    // Both tables are loaded with the storage key; unlike openToken, this branch
                    // always builds a new facade and overwrites any cached one for the alias.
                    SlotTable slots = tokenStorage.loadKeyWithStorageKey(alias, password.toSecureBuffer(), protectedValue);
                    facade = new TokenFacade(alias, slots);
                    facade.advancedBiometricsSecured = true;
                    facade.primaryCalculator = new OcraHandler(slots);
                    facade.primaryTransformer = new TokenDataTransformer(slots);

                    SlotTable bslots = tokenStorage.loadKeyWithStorageKey(alias, password.toSecureBuffer(), protectedValue);
                    facade.secondaryCalculator = new OcraHandler(bslots);
                    facade.secondaryCalculator.resetState();
                    facade.secondaryTransformer = new TokenDataTransformer(bslots);
                    facade.secondaryTransformer.reset();

                    tokenCache.put(alias, facade);
                } else {
                    facade = openToken(alias, password);
                }
                return facade;
            } catch (TokenException e) {
                // rethrow known exception(s)
                throw e;
            } catch (Exception e) {
                throw new TokenException(-1, e.getMessage(), e);
            }
        } else {
            throw new TokenException(-6);
        }
    }

    /**
     * Advanced variant: advancedBiometrics is true. Note that this wrapper takes
     * preventAutoKeySelection before the progress argument, while the basic one takes it after.
     */
    private static TokenFacade loadAdvancedBiometricToken(String tokenAlias, CancellationSignal cancellationSignal, IBiometricProgress biometricProgress, boolean preventAutoKeySelection, boolean promptFirst) throws TokenException {
        return loadTokenInternal(appContext, tokenAlias, cancellationSignal, biometricProgress, preventAutoKeySelection, true, null, promptFirst);
    }

    /**
     * Basic variant: advancedBiometrics is false, so the PIN comes from the MAC_KEY-wrapped HASH_KEY
     * entry.
     */
    private static TokenFacade loadBasicBiometricToken(String alias, CancellationSignal cancellationSignal, boolean preventAutoKeySelection, IBiometricProgress biometricProgress, boolean promptFirst) throws TokenException {
        return loadTokenInternal(appContext, alias, cancellationSignal, biometricProgress, preventAutoKeySelection, false, null, promptFirst);
    }

    /**
     * Loads the stored tables for alias with the PIN. If a facade is already cached for the alias,
     * that same object is refreshed in place, so references callers already hold see the new
     * tables; otherwise a new facade is built and cached. It does not check storage itself, so
     * callers check it first.
     */
    private static TokenFacade openToken(String alias, CharArrayExt pin) throws TokenException {
        if (isTokenReady(alias)) {
            TokenFacade facade = tokenCache.get(alias);
            // Both tables are loaded with the same PIN. The primary becomes tokenStruct, and the
            // secondary calculator and transformer are reset after construction.
            SlotTable slots = tokenStorage.loadKey(alias, pin.toSecureBuffer());
            facade.primaryCalculator = new OcraHandler(slots);
            facade.primaryTransformer = new TokenDataTransformer(slots);
            SlotTable bslots = tokenStorage.loadKey(alias, pin.toSecureBuffer());
            facade.secondaryCalculator = new OcraHandler(bslots);
            facade.secondaryCalculator.resetState();
            facade.secondaryTransformer = new TokenDataTransformer(bslots);
            facade.secondaryTransformer.reset();
            // Name, table and usable are set even on the cached object, so a facade previously
            // marked unusable comes back usable.
            facade.tokenName = alias;
            facade.tokenStruct = slots;
            facade.usable = true;
            return facade;
        } else {
            SlotTable slots = tokenStorage.loadKey(alias, pin.toSecureBuffer());
            TokenFacade facade = new TokenFacade(alias, slots);
            facade.advancedBiometricsSecured = false;
            facade.primaryCalculator = new OcraHandler(slots);
            facade.primaryTransformer = new TokenDataTransformer(slots);
            SlotTable bslots = tokenStorage.loadKey(alias, pin.toSecureBuffer());
            facade.secondaryCalculator = new OcraHandler(bslots);
            facade.secondaryCalculator.resetState();
            facade.secondaryTransformer = new TokenDataTransformer(bslots);
            facade.secondaryTransformer.reset();
            tokenCache.put(alias, facade);
            return facade;
        }
    }

    /**
     * PIN open used by most loading paths. Each call builds a SecureFileStorage keyed by the
     * Android id, which only matters if tokenStorage has not been created yet.
     */
    private static TokenFacade openTokenChecked(String alias, CharArrayExt pin, boolean ensureBackupToken) throws TokenException {
        return loadTokenFromStorage(appContext, alias, pin, new SecureFileStorage(getAndroidId()), ensureBackupToken, false, null);
    }

    /**
     * Returns the attribute's plain bytes as UTF-8 text, or an empty string when anything fails,
     * including a null attribute, whose NullPointerException is caught like any other exception.
     */
    private static String decodeUtf8(ProtectedValue loadedValue) {
        String actualSerial = "";
        try {
            actualSerial = new String(loadedValue.decrypt(CryptoUtils.plainCipher(), null), StandardCharsets.UTF_8);
        } catch (Exception e1) {
            // ignore error
        }
        return actualSerial;
    }

    /**
     * A nonzero result from startAuthentication is thrown as the TokenException code itself; only
     * on zero is the progress callback told that the finger was authenticated.
     */
    private static void verifyBiometric(Context context, CancellationSignal cancellationSignal, boolean preventAutoKeySelection, IBiometricProgress biometricProgress) throws TokenException {
        int fp = biometricAuth.startAuthentication(context, cancellationSignal, preventAutoKeySelection);
        if (fp != 0) {
            throw new TokenException(fp);
        }
        biometricProgress.onFingerAuthenticated();
    }

    /**
     * Proves the PIN by opening the token with it and having the server accept an OTP over a fresh
     * nonce; a server answer of not valid becomes 33. Tokens with advanced biometrics are opened
     * through loadTokenInternal, because their table was stored with storeKeyWithStorageKey.
     * Either way tokenCache is updated for the alias.
     */
    private void verifyPin(Context context, CharArrayExt pin, ServerInfo serverInfo, IBiometricProgress biometricProgress) throws TokenException {
        SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
        try {
            TokenFacade facade;
            if (TokenFacade.isTokenSecuredWithAdvancedBiometrics(tokenName)) {
                ensureBiometricsReady();
                facade = loadTokenInternal(context, tokenName, new CancellationSignal(), biometricProgress, true, true, pin, false);
            } else {
                facade = openTokenChecked(tokenName, pin, false);
            }
            boolean verifyStatus = verifyTokenOnServer(context, serverInfo, nonce, facade.runProtected(nonce), facade.getTokenId());
            if (!verifyStatus) {
                throw new TokenException(33);
            }
        } catch (TokenException e) {
            throw e;
        }
    }

    /**
     * The licence key is checked against the app's package name by PackageVerifier, using a
     * TimeSourceAdapter over OcraTimeSupport; a failed check is -134.
     */
    private static void checkLicence(CharArrayExt organizationRegNumber) throws TokenException {
        boolean check = new PackageVerifier(new TimeSourceAdapter(new OcraTimeSupport())).verify(organizationRegNumber.toSecureBuffer(), appContext.getPackageName());
        if (!check) {
            throw new TokenException(-134);
        }
    }

    /**
     * Deletes the main entry unconditionally and the backup entry only if it is stored; the cache
     * is left untouched.
     */
    private static void removeToken(String tokenAlias) throws TokenException {
        tokenStorage.deleteKeys(tokenAlias);
        if (tokenStorage.isStored(tokenAlias + backupSuffix.toString())) {
            tokenStorage.deleteKeys(tokenAlias + backupSuffix.toString());
        }
    }

    // writes the token's current structure back to storage
    static void afterTokenOperation(TokenFacade facade) throws TokenException {
        // Advanced-biometric tokens are re-stored with storageKey, matching how
        // loadTokenFromStorage reads them with loadKeyWithStorageKey; both branches pass a null
        // PIN.
        if (facade.advancedBiometricsSecured) {
            tokenStorage.storeKeyWithStorageKey(facade.tokenName, facade.tokenStruct, null, facade.storageKey);
        } else {
            tokenStorage.storeKey(facade.tokenName, facade.tokenStruct, null);
        }
    }

    /**
     * Asks the MTM check endpoint whether targetHash, computed over nonce, is accepted for
     * tokenId, and returns the response's valid flag; the second argument is sent as null.
     */
    private static boolean verifyTokenOnServer(Context context, ServerInfo serverInfo, SecureBuffer nonce, SecureBuffer targetHash, String tokenId) throws TokenException {
        RemoteService clientService;
        try {
            clientService = new MtmClient(context,
                    new HttpStreamConnection(context,
                            serverInfo.getMTMProxyURL().toString() + checkTokenPath.toString(),
                            Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
            return clientService.checkToken(serverInfo.getOrganizationId(), null, targetHash.toString(), nonce.toString(), tokenId).getValid();
        } catch (TransportException e2) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            throw new TokenException(e.getCode());
        }
    }

    /**
     * Storage-level check: a null context is -133, and isBackupToken selects alias plus
     * backupSuffix.
     */
    private static boolean containsToken(Context context, String tokenName, SecureFileStorage secureFileStorage, boolean isBackupToken) throws TokenException {
        if (context == null) {
            throw new TokenException(-133);
        } else {
            if (tokenStorage == null) {
                tokenStorage = new PersistentTokenStore(secureFileStorage, context);
            }
            return tokenStorage.isStored(isBackupToken ? tokenName + backupSuffix.toString() : tokenName);
        }
    }

    /**
     * Cache-level check, true only for tokens opened in this process and not evicted since.
     */
    private static boolean containsToken(String tokenName, boolean isBackupToken) {
        return tokenCache.containsKey(isBackupToken? tokenName + backupSuffix.toString(): tokenName);
    }

    /**
     * Public activation. getAndroidId already checks initialization, then the licence is checked
     * before any server traffic, and clientId goes to the exchange as the client id.
     */
    public synchronized static TokenFacade activateAndLoad(String tokenName, CharArrayExt clientId, CharArrayExt activationCode,
            CharArrayExt licenceKey, CharArrayExt pin, ServerInfo serverInfo) throws TokenException {
        SecureFileStorage secureFileStorage = new SecureFileStorage(getAndroidId());
        ensureInitialized();
        checkLicence(licenceKey);
        TokenFacade facade = activateAndStore(appContext, tokenName, clientId, activationCode, pin, serverInfo, secureFileStorage);
        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.ACTIVATE_AND_LOAD, copyTamperingTypes());

        return facade;
    }

    /**
     * Validates the name, then returns an OTP computed over it; calculateOTP returns this value
     * and loginByMobileToken sends it.
     */
    private CharArrayExt prepareApplicationName(CharArrayExt applicationName) throws TokenException {
        SecureBuffer appName = applicationName.toSecureBuffer();
        validateApplicationName(appName);
        return CharArrayExt.valueOf(runProtected(appName));
    }

    /**
     * Returns the name unchanged when allowed. By De Morgan, -8 is thrown only when the name is
     * non-null, equals wrapKey and this facade is not a backup; so a null name passes, and the
     * wrapKey value passes only for backup tokens. Unusable facades fail first with -2.
     */
    private SecureBuffer validateApplicationName(SecureBuffer applicationName) throws TokenException {
        if (!usable) {
            throw new TokenException(-2);
        }
        if (!(applicationName == null || !applicationName.equals(wrapKey) || isBackupToken(tokenName))) {
            throw new TokenException(-8);
        }
        return applicationName;
    }

    // returns the main token name first and the backup token name second
    private static Pair<String, String> splitTokenName(String tokenAlias) {
        String mainAlias;
        String backupAlias;
        // Example with suffix S: "card"+S gives main "card" by cutting the length of S off the
        // end, and "card" gives backup "card"+S.
        if (isBackupToken(tokenAlias)) {
            mainAlias = tokenAlias.substring(0, tokenAlias.length() - backupSuffix.toString().length());
            backupAlias = tokenAlias;
        } else {
            mainAlias = tokenAlias;
            backupAlias = tokenAlias + backupSuffix.toString();
        }
        return new Pair<>(mainAlias, backupAlias);
    }

    /**
     * Only the cache is consulted, so a token that is stored but not loaded gives -6 just like a
     * missing one.
     */
    private static TokenFacade getTokenChecked(String alias, boolean ensureBackupToken) throws TokenException {
        if (isTokenReady(alias, ensureBackupToken)) {
            try {
                return tokenCache.get(ensureBackupToken ? alias + backupSuffix.toString() : alias);
            } catch (Exception e) {
                throw new TokenException(-1, e.getMessage(), e);
            }
        }
        throw new TokenException(-6);
    }

    private static void ensureBiometricsReady() throws TokenException {
        if (biometricAuth == null) {
            biometricAuth = new BiometricAuthenticator();
        }
    }

    /**
     * Removes the cache entry for this name, whichever facade object it holds. When an entry
     * existed, remove returns it and usable becomes false; when none existed, usable is left as it
     * was.
     */
    private void evictFromCache() throws TokenException {
        try {
            if (tokenCache.containsKey(tokenName)) {
                usable = tokenCache.remove(tokenName) == null;
            }
        } catch (Exception e) {
            throw new TokenException(-1, e.getMessage(), e);
        }
    }

    /**
     * Drops the cached facade without touching its usable flag, then deletes the stored keys.
     */
    private static void deleteToken(String tokenAlias) throws TokenException {
        if (tokenCache.containsKey(tokenAlias)) {
            tokenCache.remove(tokenAlias);
        }
        tokenStorage.deleteKeys(tokenAlias);
    }

    /**
     * Neither this nor its callers check usable, so deleteTokenFromStorage and releaseToken can
     * still report the id after the token was deleted or evicted.
     */
    private String getTokenId() throws TokenException {
        return primaryCalculator.getTokenId();
    }

    /**
     * Removes both keystore aliases whose joint presence isTokenSecuredWithAdvancedBiometrics
     * tests; any failure, including a missing provider, becomes -108.
     */
    private static void deleteAdvancedBiometricKey(String tokenAlias) throws TokenException {
        try {
            KeyStore ks = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            ks.load(null);
            ks.deleteEntry(tokenAlias + TokenConstants.UNWRAP_KEY.toString());
            ks.deleteEntry(tokenAlias + TokenConstants.WRAP_KEY.toString());
        } catch (Exception e) {
            throw new TokenException(-108);
        }
    }

    /**
     * Reads DEFAULT_PIN_ID from this table, which activation fills with the MTM secret or server
     * OTP in the backup table; decodeUtf8 yields an empty string when it cannot be read.
     */
    private String readStoredSecret() throws TokenException {
        if (!usable) {
            throw new TokenException(-2);
        }
        return decodeUtf8(tokenStruct.getAttributes().findValue(TokenConstants.DEFAULT_PIN_ID.getId()));
    }

    /**
     * Deletes only alias plus MAC_KEY; the WRAP_KEY entry is untouched, so this alone never
     * changes isTokenSecuredWithAdvancedBiometrics.
     */
    private static void deleteBiometricKey(String tokenAlias) throws TokenException {
        try {
            KeyStore ks = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            ks.load(null);
            ks.deleteEntry(tokenAlias + TokenConstants.MAC_KEY.toString());
        } catch (Exception e) {
            throw new TokenException(-108);
        }
    }

    /**
     * A fresh HashSet per event, so a callback can keep it while tamperingTypes is cleared and
     * refilled.
     */
    private static Set<DetectedTamperingType> copyTamperingTypes() {
        return new HashSet<>(tamperingTypes);
    }

    /**
     * Records what this run's detection found, as TamperingTypesResetter does, so that the event
     * fired after the operation reports it.
     */
    static void recordTampering(Set<DetectedTamperingType> detected) {
        // Clearing first means an empty detected set leaves no earlier types behind.
        tamperingTypes.clear();
        tamperingTypes.addAll(detected);
    }

    /**
     * A false return from dataStorage.remove is reported as -108, the same code the keystore
     * deletions use.
     */
    private static void removeStoredData(String key) throws TokenException {
        if (!dataStorage.remove(key)) {
            throw new TokenException(-108);
        }
    }

    /**
     * Substring test, so the suffix counts anywhere in the alias, not only at its end.
     */
    private static boolean isBackupToken(String tokenAlias) {
        return tokenAlias.contains(backupSuffix.toString());
    }

    /**
     * The Settings.Secure Android id, as chars, keys each SecureFileStorage built here;
     * ensureInitialized runs first because appContext supplies the content resolver.
     */
    private static char[] getAndroidId() throws TokenException {
        ensureInitialized();
        return Settings.Secure.getString(appContext.getContentResolver(), "android_id").toCharArray();
    }

    public static TokenFacade getToken(String tokenName) throws TokenException {
        return TokenFacade.getToken(tokenName, false);
    }

    /**
     * Returns the cached facade, or its backup copy when backupToken is true, without touching
     * storage or asking for a PIN, and reports GET_TOKEN.
     */
    public static TokenFacade getToken(String tokenName, boolean backupToken) throws TokenException {
        TokenFacade facade = getTokenChecked(tokenName, backupToken);
        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.GET_TOKEN, copyTamperingTypes());

        return facade;
    }

    /**
     * Newline-separated component versions: the first three are literals and the rest come from
     * each library's own getVersion.
     */
    public static String getVersion() {
        return "Facade: 9.1.0\nOATHLib: 1.0\nTokenBase: 1.01\nSecureStorage: " + PersistentTokenStore.getVersion()
                + "\nDSKPPLib: " + TokenExchange.getVersion()
                + "\nNotificationLib: " + NotificationParser.getVersion()
                + "\nCustomStorageLib: " + CustomDataStorage.getVersion();
    }

    /**
     * Uppercase hex of HashProvider's hash over the string's bytes in the platform default
     * charset; for example hash bytes 0x0a and 0xff come out as "0AFF".
     */
    private static String hashSecret(String s) {
        return HexCodec.toHex(
                HashProvider.getInstance().hash(
                        s.getBytes())).toUpperCase();
    }

    /**
     * Returns 16 fresh bytes from a KeyGenerator initialised for 128-bit AES; a missing AES
     * provider gives -31.
     */
    private static byte[] generateAesKey() throws TokenException {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            return keyGen.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new TokenException(-31);
        }
    }

    /**
     * Asks storage, not the cache, so it is true for a token that exists on the device but was
     * never loaded in this process.
     */
    public synchronized static boolean hasToken(String tokenName) throws TokenException {
        ensureInitialized();
        return containsToken(appContext, tokenName, new SecureFileStorage(getAndroidId()), false);
    }

    public synchronized static boolean hasToken(String tokenName, boolean backupToken) throws TokenException {
        ensureInitialized();
        SecureFileStorage secureFileStorage = new SecureFileStorage(getAndroidId());
        return containsToken(appContext, tokenName, secureFileStorage, backupToken);
    }

    private static void ensureInitialized() throws TokenException {
        if (appContext == null) {
            throw new TokenException(-133);
        }
    }

    /**
     * Must run before any call that needs appContext, dataStorage, the tamper evaluator or the PIN
     * checker. Only an Application is accepted: null gives NullPointerException and any other
     * context IllegalArgumentException. Calling it again rebuilds all four objects.
     */
    public static void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (context instanceof Application) {
            appContext = context;
            // The evaluator combines debugger, emulator, root and stack-trace probes; the debugger
            // and emulator probes each get their own clock source.
            operationRunner = new TamperingEvaluator(
                    new DebuggingProbe(new ReflectiveClockSource()),
                    new EmulatorProbe(new EmulatorClockSource()),
                    new RootProbe(new IntegrityChecker(context)),
                    new MaskedCheck(new StackTraceChecker())
            );
            dataStorage = new CustomDataStorage(context);
            pinStrengthChecker = new PinPolicyValidator();
            return;
        }
        throw new IllegalArgumentException("context must be instance of Application object!");
    }

    /**
     * The previous flags value is recycled before it is replaced. All configuration sets are merged into
     * one flag value.
     */
    public static void initializeRasp(TamperingNotificationCallback tamperingNotificationCallback, EnumSet<RaspConfig>... configurations) {
        tamperingCallback = new PostingTamperingCallback(tamperingNotificationCallback);
        RaspConfigMerger mask = new RaspConfigMerger();
        if (raspFlags != null) {
            raspFlags.recycle();
        }
        raspFlags = ProtectedValue.ofInt(mask.combineFlags(configurations));
    }

    /**
     * Creates the authenticator on demand, so it needs no earlier biometric call, but it still
     * needs initialize for appContext.
     */
    public synchronized static boolean isBiometricsAvailable() throws TokenException {
        ensureInitialized();
        ensureBiometricsReady();
        return biometricAuth.canAuthenticate(appContext);
    }

    /**
     * Check complexity policy of the <b>entry</b> PIN.
     *
     * @param pin Entry (input) PIN password
     * @param pinConfiguration reference to the {@link PinConfiguration} instance
     * @return True, if the PIN complies with the requested <b>complexity policy</b>, false otherwise
     */
    public static boolean isPinStrong(CharArrayExt pin, PinConfiguration pinConfiguration) {
        // pinStrengthChecker is set only by initialize, so calling this earlier fails with a
        // NullPointerException.
        return pinStrengthChecker.isValid(pin.getChars(), pinConfiguration);
    }

    /**
     * Cache lookup only; hasToken is the storage check.
     */
    public synchronized static boolean isTokenReady(String tokenName) {
        return containsToken(tokenName, false);
    }

    public synchronized static boolean isTokenReady(String tokenName, boolean backupToken) {
        return containsToken(tokenName, backupToken);
    }

    /**
     * Advanced protection means both UNWRAP_KEY and WRAP_KEY aliases exist for the token. Because
     * the basic check below requires WRAP_KEY to be absent, at most one of the two checks is true
     * for a given keystore state. Any keystore error reads as not secured.
     */
    public synchronized static boolean isTokenSecuredWithAdvancedBiometrics(String tokenName) {
        boolean containsBiometricAgreementKey;
        boolean containsWrappingBiometricKey;
        try {
            KeyStore ks = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            ks.load(null);
            containsBiometricAgreementKey = ks.containsAlias(tokenName + TokenConstants.UNWRAP_KEY.toString());
            containsWrappingBiometricKey = ks.containsAlias(tokenName + TokenConstants.WRAP_KEY.toString());
        } catch (Exception e) {
            return false;
        }
        return containsBiometricAgreementKey && containsWrappingBiometricKey;
    }

    /**
     * Basic protection means MAC_KEY present and WRAP_KEY absent; a token with MAC_KEY and
     * WRAP_KEY but no UNWRAP_KEY counts as neither kind.
     */
    public synchronized static boolean isTokenSecuredWithBiometrics(String tokenName) {
        boolean containsBiometricRsaKey;
        boolean containsWrappingBiometricKey;
        try {
            KeyStore ks = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            ks.load(null);
            containsBiometricRsaKey = ks.containsAlias(tokenName + TokenConstants.MAC_KEY.toString());
            containsWrappingBiometricKey = ks.containsAlias(tokenName + TokenConstants.WRAP_KEY.toString());
        } catch (Exception e) {
            return false;
        }
        return containsBiometricRsaKey && !containsWrappingBiometricKey;
    }

    public synchronized static TokenFacade loadToken(String tokenName, CharArrayExt licenceKey, CharArrayExt pin) throws TokenException {
        return TokenFacade.loadToken(tokenName, licenceKey, pin, false);
    }

    /**
     * PIN login: initialization and licence are checked before storage is touched, and backupToken
     * opens alias plus backupSuffix.
     */
    public synchronized static TokenFacade loadToken(String tokenName, CharArrayExt licenceKey, CharArrayExt pin, boolean backupToken) throws TokenException {
        ensureInitialized();
        checkLicence(licenceKey);
        TokenFacade facade = openTokenChecked(tokenName, pin, backupToken);
        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.LOAD_TOKEN, copyTamperingTypes());

        return facade;
    }

    /**
     * repeatScanOnFailure is what reaches the preventAutoKeySelection parameter of the prompt. The
     * prompt itself runs inside loadTokenInternal, after the licence check.
     */
    public static TokenFacade loadTokenWithAdvancedBiometrics(String tokenName, CharArrayExt licenceKey, CancellationSignal cancellationSignal, IBiometricProgress biometricProgress, boolean repeatScanOnFailure) throws TokenException {
        ensureInitialized();
        ensureBiometricsReady();
        checkLicence(licenceKey);
        TokenFacade facade = loadAdvancedBiometricToken(tokenName, cancellationSignal, biometricProgress, repeatScanOnFailure, true);
        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.LOAD_TOKEN_WITH_ADVANCED_BIOMETRICS, copyTamperingTypes());

        return facade;
    }

    /**
     * Same flow for basic biometrics: the PIN is recovered from the HASH_KEY blob and the token
     * opened as loadToken would.
     */
    public static TokenFacade loadTokenWithBiometrics(String tokenName, CharArrayExt licenceKey, CancellationSignal cancellationSignal, IBiometricProgress biometricProgress, boolean repeatScanOnFailure) throws TokenException {
        ensureInitialized();
        checkLicence(licenceKey);
        ensureBiometricsReady();
        TokenFacade facade = loadBasicBiometricToken(tokenName, cancellationSignal, repeatScanOnFailure, biometricProgress, true);
        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.LOAD_TOKEN_WITH_BIOMETRICS, copyTamperingTypes());

        return facade;
    }

    /**
     * Static and tied to no facade: it sends the given serial and OTP with two empty-string fields
     * and returns the server's migration data. The event is reported under tokenSN because there
     * is no token id to use.
     */
    public synchronized static String migrateMobileToken(ServerInfo serverInfo, String tokenSN, String otp) throws TokenException {
        ensureInitialized();
        try {
            MtmClient client = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + migrateTokenPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
            MigrateMobileTokenResponse response = client.migrateMobileToken(serverInfo.getOrganizationId(), tokenSN, "", otp, "");
            eventCallback.onTokenEvent(tokenSN, TokenEvent.MIGRATE_MOBILE_TOKEN, copyTamperingTypes());
            return response.getMigrationData();
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            throw new TokenException(e.getCode());
        }
    }

    /**
     * The three notification methods share one pattern: a NotificationParser built from the public
     * key modulus and exponent parses the payload, TokenExceptions pass through and any other
     * exception becomes -1. None of them needs a token or initialize.
     */
    public synchronized static InitRecoveryNotificationPayload processInitRecoveryNotification(String encodedPayload, CharArrayExt publicKeyModulus, CharArrayExt publicKeyExponent) throws TokenException {
        try {
             return new NotificationParser(publicKeyModulus.toSecureBuffer(), publicKeyExponent.toSecureBuffer()).parseInitRecovery(encodedPayload);
        }catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }

    public synchronized static MACNotificationPayload processMACNotification(String encodedPayload, CharArrayExt publicKeyModulus, CharArrayExt publicKeyExponent) throws TokenException {
        try {
            return new NotificationParser(publicKeyModulus.toSecureBuffer(), publicKeyExponent.toSecureBuffer()).parseMac(encodedPayload);
        }catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }

    public synchronized static StartRecoveryNotificationPayload processStartRecoveryNotification(String encodedPayload, CharArrayExt publicKeyModulus, CharArrayExt publicKeyExponent) throws TokenException {
        try {
            return new NotificationParser(publicKeyModulus.toSecureBuffer(), publicKeyExponent.toSecureBuffer()).parseStartRecovery(encodedPayload);
        }catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }

    /**
     * Sets FLAG_SECURE on the activity window and returns true; when the activity has no window
     * yet, nothing changes and false is returned.
     */
    public static boolean protectFromScreenshot(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            return true;
        }
        return false;
    }

    /**
     * The callback is wrapped in PostingTokenEventCallback; null is not rejected here.
     */
    public static void registerTokenEventCallback(TokenEventCallback tokenEventCallback) {
        TokenFacade.eventCallback = new PostingTokenEventCallback(tokenEventCallback);
    }

    /**
     * Asks the MTM server to set the status of tokenSNToBlock, which need not be this token, to 0,
     * sending this token's id and an OTP over a fresh nonce alongside.
     */
    public final synchronized void blockToken(ServerInfo serverInfo, String tokenSNToBlock) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }
        SecureBuffer nonce = TokenFacade.wrapKey.derive(TokenFacade.unwrapKey, false);
        try {
            // MTM
            new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + blockTokenPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .updateTokenStatus(serverInfo.getOrganizationId(),
                            tokenSNToBlock,
                            getTokenId(),
                            0,
                            runProtected(nonce).toString(),
                            nonce.toString());
            eventCallback.onTokenEvent(getTokenId(), TokenEvent.BLOCK_TOKEN, copyTamperingTypes());
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions become 27 here, while enableToken maps the same case to -1.
            throw new TokenException(27);
        }
    }

    /**
     * Challenge-response over the challenge and application name; the name passes
     * validateApplicationName first, which also rejects an unusable facade.
     */
    public final synchronized CharArrayExt calculateCR(CharArrayExt challenge, CharArrayExt applicationName) throws TokenException {
        SecureBuffer name = applicationName.toSecureBuffer();
        validateApplicationName(name);
        CharArrayExt res = CharArrayExt.valueOf(runProtectedPair(challenge.toSecureBuffer(), name));
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CALCULATE_CR, copyTamperingTypes());

        return res;
    }

    /**
     * MAC over the message through the evaluator with CalculateMacOperation, under the same name
     * rule as calculateCR.
     */
    public final synchronized CharArrayExt calculateMAC(CharArrayExt message, CharArrayExt applicationName) throws TokenException {
        SecureBuffer name = applicationName.toSecureBuffer();
        validateApplicationName(name);
        SecureBuffer data = message.toSecureBuffer();
        CharArrayExt res = CharArrayExt.valueOf(operationRunner.detect(tamperingCallback, raspFlags.intValue(),
                new CalculateMacOperation(this, data, name),
                new MimicCalculateMacOperation(this, data, name),
                new FailureTrigger(), null));
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CALCULATE_MAC, copyTamperingTypes());

        return res;
    }

    /**
     * Here detect yields a CharArrayExt directly, without the valueOf conversion the other
     * calculations apply.
     */
    public final synchronized CharArrayExt calculateMACHostInformation(CharArrayExt challenge, CharArrayExt applicationName) throws TokenException {
        SecureBuffer data = challenge.toSecureBuffer();
        SecureBuffer name = validateApplicationName(applicationName.toSecureBuffer());
        CharArrayExt res = operationRunner.detect(tamperingCallback, raspFlags.intValue(),
                new CalculateValueOperation(this, data, name),
                new MimicCalculateValueOperation(this, data, name),
                new FailureTrigger(), null);
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CALCULATE_MAC_HOST_INFORMATION, copyTamperingTypes());

        return res;
    }

    /**
     * Reports CALCULATE_MDS after the helper below, which reports nothing itself, does the work.
     */
    public final synchronized CharArrayExt calculateMDS(CharArrayExt[] messagesAsCharExt, CharArrayExt applicationName) throws TokenException {
        CharArrayExt calculateMds = calculateMDSWithApplicationNameValidation(messagesAsCharExt, applicationName);
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CALCULATE_MDS, copyTamperingTypes());

        return calculateMds;
    }

    /**
     * Converts every message before validating the name, so an unusable facade or refused name is
     * found only after the conversions. Not synchronized; confirmPayment calls it without
     * producing a CALCULATE_MDS event. An empty array reaches the MDS operation as an empty buffer
     * array.
     */
    public final CharArrayExt calculateMDSWithApplicationNameValidation(CharArrayExt[] messagesAsCharExt, CharArrayExt applicationName) throws TokenException {
        final SecureBuffer[] actual = new SecureBuffer[messagesAsCharExt.length];
        for (int i = 0; i < messagesAsCharExt.length; i++) {
            actual[i] = messagesAsCharExt[i].toSecureBuffer();
        }
        SecureBuffer name = validateApplicationName(applicationName.toSecureBuffer());
        return CharArrayExt.valueOf(operationRunner.detect(tamperingCallback, raspFlags.intValue(),
                new CalculateMdsOperation(this, actual, name),
                new MimicCalculateMdsOperation(this, actual, name),
                new FailureTrigger(), null));
    }

    public final synchronized CharArrayExt calculateOTP(CharArrayExt applicationName) throws TokenException {
        CharArrayExt res = prepareApplicationName(applicationName);
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CALCULATE_OTP, copyTamperingTypes());

        return res;
    }

    /**
     * Returns the new facade from re-activation; the event uses this facade's id, read from its
     * unchanged primary calculator.
     */
    public final synchronized TokenFacade changePin(CharArrayExt oldPin, CharArrayExt newPin, ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        TokenFacade facade = activateToken(appContext, oldPin, newPin, serverInfo, new SecureFileStorage(getAndroidId()));
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CHANGE_PIN, copyTamperingTypes());

        return facade;
    }

    /**
     * Sends this token's id, a nonce with its OTP, the application name, an MDS over mdsInputs
     * computed with that name, and the transaction id. TokenExceptions from the calculations are
     * not caught, so they reach the caller unchanged.
     */
    public final synchronized void confirmPayment(ServerInfo serverInfo, String applicationName, CharArrayExt[] mdsInputs, String transactionId) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }
        try {
            SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
            new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + confirmPaymentPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .confirmPayment(serverInfo.getOrganizationId(),
                            getTokenId(),
                            nonce.toString(),
                            runProtected(nonce).toString(),
                            applicationName,
                            calculateMDSWithApplicationNameValidation(mdsInputs, CharArrayExt.valueOf(applicationName))
                            .toString(),
                            transactionId);
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.CONFIRM_PAYMENT, copyTamperingTypes());
    }
    
    /**
     * Deletes the main and backup entries whichever of the two this facade is, plus the biometric
     * keys and blobs of the main alias, then marks this facade unusable. Errors from deleteToken
     * are swallowed so cleanup continues; errors from the biometric deletions propagate and end
     * the method before the backup is handled. Returns true if at least one entry was deleted.
     */
    public final synchronized boolean deleteTokenFromStorage() throws TokenException {
        Pair<String, String> splitTokenNames = splitTokenName(tokenName);
        String first = splitTokenNames.getFirst();
        String second = splitTokenNames.getSecond();

        // Delete the main token, do not bail out on errors as we need to destroy everything
        boolean deletedMain = false;
        if (tokenStorage.isStored(first)) {
            try {
                deleteToken(first);
                deletedMain = true;
            } catch (Exception e) {
                // ignore exception at this point
            }
            // Basic biometric support
            if (isTokenSecuredWithBiometrics(first)) {
                // Keystore entry first, then the HASH_KEY blob holding the encrypted PIN.
                deleteBiometricKey(first);
                removeStoredData(first + TokenConstants.HASH_KEY.toString());
            }
            // Advanced biometric support
            if (isTokenSecuredWithAdvancedBiometrics(first)) {
                deleteAdvancedBiometricKey(first);
                // deleteBiometricKey appends MAC_KEY, so this removes the entry named main alias
                // plus BACKUP_KEY plus MAC_KEY.
                deleteBiometricKey(first + TokenConstants.BACKUP_KEY.toString());
                removeStoredData(first + TokenConstants.AGREEMENT_KEY.toString());
                this.advancedBiometricsSecured = false;
            }
        }

        // Delete backup token
        boolean deletedBackup = false;
        if (tokenStorage.isStored(second)) {
            try {
                deleteToken(second);
                deletedBackup = true;
            } catch (Exception e) {
                // ignore exception at this point
            }
        }
        this.usable = false;

        boolean tokenDeleted = deletedMain || deletedBackup;
        // The id is still available after deletion because the calculator stays in memory.
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.DELETE_TOKEN, copyTamperingTypes());

        return tokenDeleted;
    }

    /**
     * Follows blockToken with the enable endpoint and no status argument; other exceptions become
     * -1.
     */
    public final synchronized void enableToken(ServerInfo serverInfo, String tokenSNToEnable) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }
        SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
        try {
            // MTM
            new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + enableTokenPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .enableToken(serverInfo.getOrganizationId(),
                            tokenSNToEnable,
                            getTokenId(),
                            runProtected(nonce).toString(),
                            nonce.toString());
            eventCallback.onTokenEvent(getTokenId(), TokenEvent.ENABLE_TOKEN, copyTamperingTypes());
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }
    
    /**
     * Returns the server's enrollment token for putting this token on another device; the request
     * carries the token id, a nonce and an OTP over it.
     */
    public final synchronized String enrollMobileTokenOnAnotherDevice(ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }

        SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
        try {
            // MTM
            EnrollMobileTokenOnAnotherDeviceResponse enrollNewMobileTokenResp = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + enrollPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .enrollMobileTokenOnAnotherDevice(serverInfo.getOrganizationId(),
                            getTokenId(),
                            nonce.toString(),
                            runProtected(nonce).toString());
            eventCallback.onTokenEvent(getTokenId(), TokenEvent.ENROLL_MOBILE_TOKEN_ON_ANOTHER_DEVICE, copyTamperingTypes());

            return enrollNewMobileTokenResp.getEnrollmentToken();
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }
    
    /**
     * Returns the MTM response listing assigned tokens as received; the request carries the token
     * id, a nonce and an OTP over it.
     */
    public final synchronized GetAllAssignedTokensListResponse getAllAssignedTokenList(ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }

        SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
        try {
            // MTM
            GetAllAssignedTokensListResponse assignedTokenList = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + assignedTokensPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .listAssignedTokens(serverInfo.getOrganizationId(),
                            getTokenId(),
                            nonce.toString(),
                            runProtected(nonce).toString());
            eventCallback.onTokenEvent(getTokenId(), TokenEvent.GET_ALL_ASSIGNED_TOKEN_LIST, copyTamperingTypes());

            return assignedTokenList;
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }

    /**
     * Maps the key version tokenStorage returns for the PIN into 0..max-1: a version of -7 with
     * max 5 gives abs 7, then 2. A max of 0 throws ArithmeticException, and Integer.MIN_VALUE
     * stays negative after Math.abs, giving a negative index.
     */
    public final synchronized int getHintIndex(CharArrayExt pin, int max) throws TokenException {
        if (!usable) {
            throw new TokenException(-2);
        }
        return Math.abs(tokenStorage.getKeyVersion(pin.toSecureBuffer())) % max;
    }

    /**
     * The id is read once so the returned value and the reported event agree.
     */
    public final synchronized String getTokenSN() throws TokenException {
        if (!usable) {
            throw new TokenException(-2);
        }
        String tokenId = getTokenId();
        eventCallback.onTokenEvent(tokenId, TokenEvent.GET_TOKEN_SN, copyTamperingTypes());

        return tokenId;
    }

    /**
     * Apart from transport and service errors, any failure, including -2 from readStoredSecret, is
     * reported as -1.
     */
    public final synchronized void initRecoveryProcess(ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }
        try {
            RemoteService service = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + initRecoveryPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));

            // Backup tokens send the secret stored in their table, main tokens the saved MTM
            // secret. Either is hashed before sending.
            String tokenSecret = isBackupToken(tokenName)? readStoredSecret(): dataStorage.loadString(tokenSecretAlias.toString());
            service.initRecoveryProcess(serverInfo.getOrganizationId(),
                    getTokenId(),
                    hashSecret(tokenSecret));
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (Exception e) {
            throw new TokenException(-1);
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.INIT_RECOVERY_PROCESS, copyTamperingTypes());
    }

    /**
     * Parses the login notification with the given public key, then sends this token's id, the
     * application name, an OTP over a fresh nonce, an OTP over the application name and the two
     * parsed payload fields.
     */
    public final synchronized void loginByMobileToken(ServerInfo serverInfo, CharArrayExt applicationName, String encodedPayload, CharArrayExt publicKeyModulus, CharArrayExt publicKeyExponent) throws TokenException{
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }

        SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
        NotificationParser notificationParser = new NotificationParser(publicKeyModulus.toSecureBuffer(), publicKeyExponent.toSecureBuffer());
        try {
            // MTM
            RemoteService remoteService = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + loginPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
            // Parsing happens inside the try, so a malformed payload raising anything other than a
            // TokenException becomes -1.
            Pair<String, String> loginNotificationData = notificationParser.parseLoginPayload(encodedPayload);
            remoteService.loginByMobileToken(serverInfo.getOrganizationId(),
                    getTokenId(),
                    applicationName.toString(),
                    runProtected(nonce).toString(),
                    prepareApplicationName(applicationName).toString(),
                    loginNotificationData.getFirst(),
                    loginNotificationData.getSecond());
            eventCallback.onTokenEvent(getTokenId(), TokenEvent.LOGIN_BY_MOBILE_TOKEN, copyTamperingTypes());
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }
    
    /**
     * Returns the server's migration token for moving this token to another device; the request
     * carries the id, a nonce and an OTP over it.
     */
    public final synchronized String migrateMobileTokenToAnotherDevice(ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }

        SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
        try {
            // MTM
            MigrateMobileTokenToAnotherDeviceResponse enrollNewMobileTokenResp = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + migrateToAnotherPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .migrateMobileTokenToAnotherDevice(serverInfo.getOrganizationId(),
                            getTokenId(),
                            nonce.toString(),
                            runProtected(nonce).toString());
            eventCallback.onTokenEvent(getTokenId(), TokenEvent.MIGRATE_MOBILE_TOKEN_TO_ANOTHER_DEVICE, copyTamperingTypes());

            return enrollNewMobileTokenResp.getMigrationToken();
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(-1);
        }
    }

    /**
     * Recovery without a recovery key, so recoverTokenInternal throws -127 when this facade is a
     * backup token.
     */
    public final synchronized TokenFacade recoverToken(ServerInfo serverInfo, String applicationName, String challenge, CharArrayExt oldPin, CharArrayExt pin) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }

        TokenFacade facade = recoverTokenInternal(appContext, serverInfo, applicationName, tokenName, challenge, oldPin, pin, null);

        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.RECOVER_TOKEN, copyTamperingTypes());

        return facade;
    }

    /**
     * Recovery-key overload, the one backup tokens need. Its event uses this facade's id, whereas
     * the other overload uses the recovered facade's id.
     */
    public final synchronized TokenFacade recoverToken(ServerInfo serverInfo, String applicationName, String challenge, CharArrayExt oldPin, CharArrayExt pin, CharArrayExt recoveryKey) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }

        TokenFacade facade = recoverTokenInternal(appContext, serverInfo, applicationName, tokenName, challenge, oldPin, pin, recoveryKey.toSecureBuffer());

        eventCallback.onTokenEvent(getTokenId(), TokenEvent.RECOVER_TOKEN, copyTamperingTypes());

        return facade;
    }
    
    /**
     * Registers a push registration id with the MTM server; the event is sent only after the
     * request succeeds, and any non-transport, non-service failure becomes -1.
     */
    public final synchronized void registerTokenForPushWithId(String registrationId, ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }
        try {
            // Backup tokens use a different path with no nonce, sending the stored secret and the
            // DEFAULT_SERIAL attribute. Main tokens send the saved MTM secret with a signed nonce.
            RemoteService registerTokenForPushWithId;
            if (isBackupToken(tokenName)) {
                registerTokenForPushWithId = new MtmClient(appContext,
                        new HttpStreamConnection(appContext,
                                serverInfo.getMTMProxyURL().toString() + registerPushTokenPath.toString(), Collections.emptyList(),
                                MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
                String storedSecret = readStoredSecret();
                Integer organizationId = serverInfo.getOrganizationId();
                String tokenId = getTokenId();
                if (!usable) {
                    throw new TokenException(-2);
                }
                // DEFAULT_SERIAL holds the serial stored during activation; if it cannot be read,
                // an empty string is sent.
                registerTokenForPushWithId.registerBackupTokenForPush(organizationId,
                        storedSecret,
                        tokenId,
                        decodeUtf8(tokenStruct.getAttributes().findValue(TokenConstants.DEFAULT_SERIAL.getId())),
                        registrationId);
            } else {
                SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
                registerTokenForPushWithId = new MtmClient(appContext,
                        new HttpStreamConnection(appContext,
                                serverInfo.getMTMProxyURL().toString() + registerPushPath.toString(), Collections.emptyList(),
                                MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));
                registerTokenForPushWithId.registerTokenForPush(serverInfo.getOrganizationId(),
                        dataStorage.loadString(tokenSecretAlias.toString()),
                        getTokenId(),
                        nonce.toString(),
                        runProtected(nonce).toString(),
                        registrationId);
            }
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (Exception e) {
            throw new TokenException(-1);
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.REGISTER_TOKEN_FOR_PUSH_WITH_ID, copyTamperingTypes());
    }

    /**
     * Checks usable before initialization, the reverse of confirmPayment; TokenExceptions pass
     * through unchanged.
     */
    public final synchronized void rejectPayment(ServerInfo serverInfo, String transactionId) throws TokenException {
        if (!usable) {
            throw new TokenException(-2);
        }
        ensureInitialized();
        try {
            SecureBuffer nonce = wrapKey.derive(unwrapKey, false);
            // MTM
            new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + rejectPaymentPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .rejectPayment(serverInfo.getOrganizationId(),
                            getTokenId(),
                            nonce.toString(),
                            runProtected(nonce).toString(),
                            transactionId);
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.REJECT_PAYMENT, copyTamperingTypes());
    }

    /**
     * The id is read before eviction, and eviction clears usable only when the cache held an entry
     * for this name.
     */
    public final synchronized void releaseToken() throws TokenException {
        String tokenId = getTokenId();
        evictFromCache();
        eventCallback.onTokenEvent(tokenId, TokenEvent.RELEASE_TOKEN, copyTamperingTypes());
    }

    /**
     * Requires the token to be both stored (-6) and cached (-3). The cached facade is evicted
     * before the licence is checked, so a failed licence leaves it evicted and unusable; otherwise
     * a fresh facade is opened with the PIN.
     */
    public final TokenFacade reloadToken(CharArrayExt licenceKey, CharArrayExt pin) throws TokenException {
        if (!TokenFacade.hasToken(tokenName)) {
            throw new TokenException(-6);
        }
        if (!tokenCache.containsKey(tokenName)) {
            throw new TokenException(-3);
        }
        TokenFacade facade = tokenCache.get(tokenName);
        facade.evictFromCache();
        checkLicence(licenceKey);
        TokenFacade facade2 = TokenFacade.openTokenChecked(tokenName, pin, false);
        eventCallback.onTokenEvent(facade2.getTokenId(), TokenEvent.RELOAD_TOKEN, copyTamperingTypes());

        return facade2;
    }

    /**
     * The licence is checked first, and the biometric prompt runs before eviction. promptFirst
     * is false below because the prompt was already shown here.
     */
    public final TokenFacade reloadTokenWithAdvancedBiometrics(CharArrayExt licenceKey, CancellationSignal cancellationSignal, IBiometricProgress iBiometricProgress, boolean repeatScanOnFailure) throws TokenException {
        checkLicence(licenceKey);
        if (!TokenFacade.hasToken(tokenName)) {
            throw new TokenException(-6);
        }
        if (!tokenCache.containsKey(tokenName)) {
            throw new TokenException(-3);
        }
        TokenFacade.verifyBiometric(appContext, cancellationSignal, repeatScanOnFailure, iBiometricProgress);
        TokenFacade facade = tokenCache.get(tokenName);
        facade.evictFromCache();
        TokenFacade facade2 = TokenFacade.loadAdvancedBiometricToken(this.tokenName, cancellationSignal, iBiometricProgress, repeatScanOnFailure, false);
        eventCallback.onTokenEvent(facade2.getTokenId(), TokenEvent.RELOAD_TOKEN_WITH_ADVANCED_BIOMETRICS, copyTamperingTypes());

        return facade2;
    }

    /**
     * Same order as the advanced variant: licence, presence checks, prompt, eviction, then a load
     * with promptFirst false.
     */
    public final TokenFacade reloadTokenWithBiometrics(CharArrayExt licenceKey, CancellationSignal cancellationSignal, IBiometricProgress iBiometricProgress, boolean repeatScanOnFailure) throws TokenException {
        checkLicence(licenceKey);
        if (!TokenFacade.hasToken(tokenName)) {
            throw new TokenException(-6);
        }
        if (!tokenCache.containsKey(tokenName)) {
            throw new TokenException(-3);
        }
        TokenFacade.verifyBiometric(appContext, cancellationSignal, repeatScanOnFailure, iBiometricProgress);
        tokenCache.get(tokenName).evictFromCache();
        TokenFacade facade = TokenFacade.loadBasicBiometricToken(this.tokenName, cancellationSignal, repeatScanOnFailure, iBiometricProgress, false);
        eventCallback.onTokenEvent(facade.getTokenId(), TokenEvent.RELOAD_TOKEN_WITH_BIOMETRICS, copyTamperingTypes());

        return facade;
    }

    /**
     * Turns advanced protection off: after the PIN is checked on the server, the cached table is
     * re-stored under the PIN alone, the keystore keys and AGREEMENT_KEY blob are removed, and the
     * token is reopened with the PIN so the cache holds a PIN-only facade. A null PIN is 16. The
     * usable check comes after verifyPin, so the server request happens even for an unusable
     * facade.
     */
    public final synchronized void removeTokenAdvancedBiometricsSecurity(CharArrayExt pin, ServerInfo serverInfo, IBiometricProgress iBiometricProgress) throws TokenException {
        ensureInitialized();
        if (!isTokenSecuredWithAdvancedBiometrics(tokenName)) {
            throw new TokenException(-109);
        }
        if (pin == null) {
            throw new TokenException(16);
        }
        verifyPin(appContext, pin, serverInfo, iBiometricProgress);
        if (!usable) {
            throw new TokenException(-2);
        }
        // verifyPin loaded the token through the biometric branch of loadTokenFromStorage, which
        // put a facade into tokenCache, so this lookup finds one.
        tokenStorage.storeKey(tokenName, tokenCache.get(tokenName).tokenStruct, pin.toSecureBuffer());
        deleteAdvancedBiometricKey(tokenName);
        removeStoredData(tokenName + TokenConstants.AGREEMENT_KEY.toString());
        openToken(tokenName, pin);
        tokenCache.get(tokenName).advancedBiometricsSecured = false;
        // The caller's PIN is recycled after its last use, so it cannot be reused after this call.
        pin.recycle();
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.REMOVE_TOKEN_ADVANCED_BIOMETRICS_SECURITY, copyTamperingTypes());
    }

    /**
     * Turns basic protection off: the PIN is verified on the server, then the MAC_KEY keystore
     * entry and HASH_KEY blob are deleted. The stored table is not re-stored, as
     * secureTokenWithBiometrics never re-stored it.
     */
    public final synchronized void removeTokenBiometricsSecurity(CharArrayExt pin, ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!isTokenSecuredWithBiometrics(tokenName)) {
            throw new TokenException(-106);
        }
        verifyPin(appContext, pin, serverInfo, null);
        deleteBiometricKey(tokenName);
        removeStoredData(tokenName + TokenConstants.HASH_KEY.toString());
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.REMOVE_TOKEN_BIOMETRICS_SECURITY, copyTamperingTypes());
    }

    /**
     * Enables advanced protection: after a prompt and a server PIN check, a random AES storage key
     * is saved encrypted by a keystore AES key under BACKUP_KEY, the PIN is saved encrypted by the
     * UNWRAP_KEY RSA key under AGREEMENT_KEY, and the table is re-stored with the storage key.
     * These are the blobs loadTokenInternal reads back. userAuthenticationGracePeriod goes to both
     * keystore ciphers.
     */
    public final synchronized void secureTokenWithAdvancedBiometrics(CharArrayExt pin, CancellationSignal cancellationSignal, boolean repeatScanOnFailure, IBiometricProgress iBiometricProgress, ServerInfo serverInfo, int userAuthenticationGracePeriod) throws TokenException {
        ensureInitialized();
        ensureBiometricsReady();
        // Refuses a token already under advanced (-110) or basic (-108) protection, keeping the
        // two modes exclusive.
        if (isTokenSecuredWithAdvancedBiometrics(tokenName)) {
            throw new TokenException(-110);
        }
        if (isTokenSecuredWithBiometrics(tokenName)) {
            throw new TokenException(-108);
        }
        verifyBiometric(appContext, cancellationSignal, repeatScanOnFailure, iBiometricProgress);
        verifyPin(appContext, pin, serverInfo, iBiometricProgress);
        try {
            byte[] randomKey = generateAesKey();
            // storageKey is set before anything is saved; afterTokenOperation starts using it once
            // advancedBiometricsSecured becomes true below.
            this.storageKey = new ProtectedValue(randomKey);
            KeystoreAesCipher keystoreAesCipher = new KeystoreAesCipher(tokenName, true, userAuthenticationGracePeriod);
            byte[] encryptedRandomKey = keystoreAesCipher.encrypt(randomKey, null);
            BiometricAuthenticator.clearBytes(randomKey);
            dataStorage.save(tokenName + TokenConstants.BACKUP_KEY.toString(), encryptedRandomKey);
            BiometricAuthenticator.clearBytes(encryptedRandomKey);
            KeystoreRsaCipher pinCipher = new KeystoreRsaCipher(tokenName, TokenConstants.UNWRAP_KEY, true, userAuthenticationGracePeriod);
            byte[] encryptedPin = pinCipher.encrypt(pin.toSecureBuffer().getValue().decrypt(CryptoUtils.plainCipher(), null), null);
            dataStorage.save(tokenName + TokenConstants.AGREEMENT_KEY.toString(), encryptedPin);
            // Re-storing with the storage key is the step that changes how the table is kept, and
            // the flag is set only after it succeeds.
            tokenStorage.storeKeyWithStorageKey(tokenName, tokenStruct, pin.toSecureBuffer(), storageKey);
            advancedBiometricsSecured = true;
            pin.recycle();
            BiometricAuthenticator.clearBytes(randomKey);
            BiometricAuthenticator.clearBytes(encryptedPin);
        } catch (TokenException e) {
            throw new TokenException(e.getCode());
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.SECURE_TOKEN_WITH_ADVANCED_BIOMETRICS, copyTamperingTypes());
    }

    /**
     * Basic protection: the PIN is verified on the server, then encrypted by the MAC_KEY keystore
     * RSA key and saved under HASH_KEY. The stored table itself is not changed.
     */
    public final synchronized void secureTokenWithBiometrics(CharArrayExt pin, ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (isTokenSecuredWithBiometrics(tokenName)) {
            throw new TokenException(-107);
        }
        if (isTokenSecuredWithAdvancedBiometrics(tokenName)) {
            throw new TokenException(-111);
        }
        verifyPin(appContext, pin, serverInfo, null);
        try {
            KeystoreRsaCipher keystoreRsaCipher = new KeystoreRsaCipher(tokenName, TokenConstants.MAC_KEY);
            byte[] encryptedPin = keystoreRsaCipher.encrypt(pin.toSecureBuffer().getValue().decrypt(CryptoUtils.plainCipher(), null), null);
            dataStorage.save(tokenName + TokenConstants.HASH_KEY.toString(), encryptedPin);
            BiometricAuthenticator.clearBytes(encryptedPin);
            pin.recycle();
        } catch (TokenException e) {
            throw new TokenException(e.getCode());
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.SECURE_TOKEN_WITH_BIOMETRICS, copyTamperingTypes());
    }

    /**
     * Same secret selection, hashing and error mapping as initRecoveryProcess, sent to the
     * start-recovery endpoint.
     */
    public final synchronized void startRecoveryProcess(ServerInfo serverInfo) throws TokenException {
        ensureInitialized();
        if (!usable) {
            throw new TokenException(-2);
        }
        try {
            RemoteService service = new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + startRecoveryPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())));

            String tokenSecret = isBackupToken(tokenName)? readStoredSecret(): dataStorage.loadString(tokenSecretAlias.toString());
            service.startRecoveryProcess(serverInfo.getOrganizationId(),
                    getTokenId(),
                    hashSecret(tokenSecret));
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        } catch (Exception e) {
            throw new TokenException(-1);
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.START_RECOVERY_PROCESS, copyTamperingTypes());
    }

    /**
     * Asks the server to validate an OTP for this token and application name. Not synchronized and
     * with no usable check; TokenExceptions, for example from getTokenId, pass through unchanged.
     */
    public final void validateOtp(ServerInfo serverInfo, CharArrayExt otp, CharArrayExt applicationName) throws TokenException {
        ensureInitialized();
        try {
            // MTM
            new MtmClient(appContext,
                    new HttpStreamConnection(appContext,
                            serverInfo.getMTMProxyURL().toString() + validateOtpPath.toString(), Collections.emptyList(),
                            MimicCalculateMdsOperation.createPinningStrategy(serverInfo.getPinningType(), serverInfo.getTrustedCertificates())))
                    .validateOtp(serverInfo.getOrganizationId(),
                            null,
                            otp.toString(),
                            applicationName.toString(),
                            getTokenId());
        } catch (TransportException e) {
            throw new TokenException(-140);
        } catch (RemoteService.ServiceException e) {
            // response indicates some server error, return the original error code
            throw new TokenException(e.getCode());
        }
        eventCallback.onTokenEvent(getTokenId(), TokenEvent.VALIDATE_OTP, copyTamperingTypes());
    }

    /**
     * Converter that this class uses in activateAndStore as both operations of one detect call;
     * convert expects a Set of DetectedTamperingType, makes it the new tamperingTypes and returns
     * null.
     */
    static final class TamperingTypesResetter implements Converter {
        private TamperingTypesResetter() {
        }

        @Override
        public final Object convert(Object result) throws TokenException {
            tamperingTypes.clear();
            tamperingTypes.addAll((Set<DetectedTamperingType>) result);

            return null;
        }
    }
}
