package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;

import java.util.Set;

/**
 * Told of each completed token operation, with the token serial number and the tampering types
 * found by the last detection.
 */
public interface TokenEventCallback {

    void onTokenEvent(String tokenSN, TokenEvent tokenEvent, Set<DetectedTamperingType> detectedTamperings);

}
