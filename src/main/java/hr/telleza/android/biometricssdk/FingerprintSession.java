/*
 * Holds the state of one blocking fingerprint scan, shared between the thread in runAuthentication
 * and the FingerprintAuthCallback it creates. The callback writes result and done and notifies
 * lock; runAuthentication waits on lock until done is set, then returns result.
 */
package hr.telleza.android.biometricssdk;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

final class FingerprintSession {

    FingerprintManager.CryptoObject cryptoObject;
    FingerprintManager fingerprintManager;
    CancellationSignal cancellationSignal;
    int result;
    boolean done;
    final Object lock = new Object();
    FingerprintManager.AuthenticationCallback callback;

    FingerprintSession() {
    }

    // Starts authentication and blocks until the callback reports a result
    protected final int runAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, CancellationSignal cancellationSignal, boolean retryOnFailure) {
        // The fields are reset so a reused session starts undone, with -115 as the code until the
        // callback writes one.
        result = -115;
        done = false;
        this.cancellationSignal = cancellationSignal;
        this.fingerprintManager = fingerprintManager;
        this.cryptoObject = cryptoObject;
        this.callback = new FingerprintAuthCallback(this, retryOnFailure);
        try {
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, callback, null);

            synchronized(lock) {
                while (!done) {
                    lock.wait();
                }
            }
        } catch (Throwable t) {
            // Any throwable, whether from authenticate or from an interrupted wait, ends the call
            // with -100.
            synchronized (lock) {
                lock.notifyAll();
            }
            return -100;
        }
        return result;

    }


}
