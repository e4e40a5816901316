/*
 * Tampering kinds that are reported to TamperingNotificationCallback together in one set.
 */
package hr.telleza.android.rasp_sdk.detection.callback;

public enum DetectedTamperingType {
    DEBUGGING,
    EMULATOR,
    ROOT,
    HOOK
}
