/*
 * Receives the fingerprint manager's results for one FingerprintSession and stores a code in
 * session.result. Once the scan has ended, it sets session.done under session.lock and wakes the
 * thread waiting in runAuthentication. The result is always written before done, so the waiter
 * reads the final code.
 */
package hr.telleza.android.biometricssdk;

import android.hardware.fingerprint.FingerprintManager;

final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private FingerprintSession session;
    private boolean retryOnFailure;

    FingerprintAuthCallback(FingerprintSession session, boolean retryOnFailure) {
        super();
        this.session = session;
        this.retryOnFailure = retryOnFailure;
    }

    @Override
    public final void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        //5 FINGERPRINT_ERROR_CANCELED
        //7 FINGERPRINT_ERROR_LOCKOUT
        //9 FINGERPRINT_ERROR_LOCKOUT_PERMANENT
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            // Cancellation maps to -119 and lockout to -125; any other error code, including
            // permanent lockout, maps to -100.
            session.result = -119;
        } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            session.result = -125;
            synchronized (session.lock) {
                session.lock.notifyAll();
            }
        } else {
            session.result = -100;
        }

        // every error ends the scan: the manager calls back no more after it
        synchronized (session.lock) {
            session.done = true;
            session.lock.notifyAll();
        }
    }

    @Override
    public final void onAuthenticationFailed() {
        session.result = -115;
        if (retryOnFailure) {
            // Retrying starts a new scan with the same crypto object, signal and callback, leaving
            // done false so the waiting thread keeps blocking.
            session.fingerprintManager.authenticate(session.cryptoObject, session.cancellationSignal, 0, session.callback, null);
        } else {
            synchronized (session.lock) {
                session.done = true;
                session.lock.notifyAll();
            }
        }
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        session.result = 0;
        synchronized (session.lock) {
            session.done = true;
            session.lock.notifyAll();
        }

    }
}
