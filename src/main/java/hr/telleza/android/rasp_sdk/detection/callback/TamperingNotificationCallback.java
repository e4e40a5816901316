package hr.telleza.android.rasp_sdk.detection.callback;

import java.util.Set;

/**
 * Told which tampering types were found when a detected check has its notify bit set.
 */
public interface TamperingNotificationCallback {

    void onTamperingDetected(Set<DetectedTamperingType> detectedTamperingTypes);

}
