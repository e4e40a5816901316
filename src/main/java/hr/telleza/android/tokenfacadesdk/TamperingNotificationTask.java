/*
 * Posted task that delivers one tampering set to the callback of the PostingTamperingCallback that
 * created it.
 */
package hr.telleza.android.tokenfacadesdk;

import java.util.Set;

final class TamperingNotificationTask implements Runnable {
    private PostingTamperingCallback wrapper;
    private Set detectedTamperings;

    TamperingNotificationTask(PostingTamperingCallback wrapper, Set detectedTamperings) {
        this.wrapper = wrapper;
        this.detectedTamperings = detectedTamperings;
    }

    @Override
    public final void run() {
        // When the wrapped callback is null, the notification is dropped without error.
        if (wrapper.callback != null) {
            wrapper.callback.onTamperingDetected(detectedTamperings);
        }
    }
}
