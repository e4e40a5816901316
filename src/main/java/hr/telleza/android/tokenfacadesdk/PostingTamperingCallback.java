/*
 * Forwards tampering notifications to a wrapped callback by posting a TamperingNotificationTask to
 * TokenFacade.mainHandler. The wrapped callback therefore runs when that handler processes the
 * task, not inside onTamperingDetected.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.rasp_sdk.detection.callback.TamperingNotificationCallback;

import java.util.Set;

final class PostingTamperingCallback implements TamperingNotificationCallback {
    final TamperingNotificationCallback callback;

    PostingTamperingCallback(TamperingNotificationCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onTamperingDetected(final Set<DetectedTamperingType> detectedTamperingTypes) {
        // Returns at once; the null check on the wrapped callback happens only when the task runs.
        TokenFacade.mainHandler.post(new TamperingNotificationTask(this, detectedTamperingTypes));
    }
}
