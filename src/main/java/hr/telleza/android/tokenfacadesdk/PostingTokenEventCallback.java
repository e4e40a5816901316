/*
 * Relays token events to a wrapped callback by posting a TokenEventTask to
 * TokenFacade.mainHandler, so delivery happens when that handler runs the task.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;

import java.util.Set;

final class PostingTokenEventCallback implements TokenEventCallback {
    final TokenEventCallback callback;

    PostingTokenEventCallback(TokenEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onTokenEvent(final String tokenSN, final TokenEvent tokenEvent,
                                   final Set<DetectedTamperingType> detectedTamperings) {
        // The event's three values are captured in the task now and are not read again here.
        TokenFacade.mainHandler.post(new TokenEventTask(this, tokenSN, tokenEvent, detectedTamperings));
    }
}
