/*
 * A single shared TokenEventCallback whose onTokenEvent does nothing with any event it is given.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;

import java.util.Set;

final class NoOpTokenEventCallback implements TokenEventCallback {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static NoOpTokenEventCallback instance = new NoOpTokenEventCallback();

    private NoOpTokenEventCallback() {
        super();
    }

    public static NoOpTokenEventCallback getInstance() {
        return instance;
    }

    /**
     * All three arguments are ignored, so null values cause no error.
     */
    @Override
    public final void onTokenEvent(String tokenSN, TokenEvent tokenEvent, Set<DetectedTamperingType> detectedTamperings) {
    }
}
