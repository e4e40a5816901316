/*
 * Posted task that carries one token event, meaning its serial, event and tampering set, exactly
 * as PostingTokenEventCallback received them. It passes them on unchanged when run.
 */
package hr.telleza.android.tokenfacadesdk;

import java.util.Set;

final class TokenEventTask implements Runnable {
    private PostingTokenEventCallback wrapper;
    private String tokenSN;
    private TokenEvent tokenEvent;
    private Set detectedTamperings;

    TokenEventTask(PostingTokenEventCallback wrapper, String tokenSN, TokenEvent tokenEvent, Set detectedTamperings) {
        this.wrapper = wrapper;
        this.tokenSN = tokenSN;
        this.tokenEvent = tokenEvent;
        this.detectedTamperings = detectedTamperings;
    }

    @Override
    public final void run() {
        // When the wrapped callback is null, the event is dropped silently and nothing is thrown.
        if (wrapper.callback != null) {
            wrapper.callback.onTokenEvent(tokenSN, tokenEvent, detectedTamperings);
        }
    }
}
