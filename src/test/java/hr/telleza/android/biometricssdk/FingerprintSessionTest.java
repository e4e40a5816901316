/*
 * Runs FingerprintSession.runAuthentication on a worker thread and answers it through
 * Robolectric's fingerprint shadow. scan returns only once the worker is in a given thread state,
 * so each answer arrives at a known point: while the session waits, or, when the test holds
 * session.lock, before it can wait. Expected results are 0 for a recognised finger, -115 for an
 * unrecognised one without retry, and -100 after an error.
 */
package hr.telleza.android.biometricssdk;

import static org.junit.Assert.assertEquals;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** One scan under Robolectric's fingerprint manager: startAuthentication waits for its answer. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintSessionTest {
    /**
     * A single worker thread runs one scan at a time; shutdownNow in tearDown interrupts any scan
     * still waiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private FingerprintManager manager;
    private ShadowFingerprintManager sensor;
    /**
     * Written by the worker and read in scan's polling loop on the test thread.
     */
    private volatile Thread waiting;
    private final FingerprintSession session = new FingerprintSession();

    @Before
    public void setUp() {
        manager = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        sensor = Shadow.extract(manager);
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    /** Starts the session on the worker and returns once its thread is in the given state. */
    private Future<Integer> scan(boolean retryOnFailure, Thread.State state) throws Exception {
        FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(Cipher.getInstance("AES/CBC/PKCS7Padding"));
        Future<Integer> result = worker.submit((Callable<Integer>) () -> {
            waiting = Thread.currentThread();
            return session.runAuthentication(manager, crypto, new CancellationSignal(), retryOnFailure);
        });
        // WAITING means the session is waiting for the sensor; BLOCKED means it is stuck entering
        // session.lock while the test holds it.
        while (waiting == null || waiting.getState() != state) {
            Thread.sleep(5);
        }
        return result;
    }

    @Test
    public void recognisedFingerAnswersZero() throws Exception {
        Future<Integer> result = scan(false, Thread.State.WAITING);
        sensor.authenticationSucceeds();
        assertEquals(0, (int) result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void unrecognisedFingerEndsTheScanOrScansAgain() throws Exception {
        Future<Integer> result = scan(false, Thread.State.WAITING);
        sensor.authenticationFails();
        assertEquals(-115, (int) result.get(5, TimeUnit.SECONDS));

        // The executor reuses the same thread, which also sits WAITING while idle, so without this
        // reset scan could return before the second task starts.
        waiting = null;
        result = scan(true, Thread.State.WAITING);
        sensor.authenticationFails();
        // With retry the failure does not end the scan, and the success that follows gives 0.
        sensor.authenticationSucceeds();
        assertEquals(0, (int) result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void answerBeforeTheWaitOrAnyErrorEndsTheScan() throws Exception {
        Future<Integer> result;
        // Holding the lock keeps the worker from waiting, so the success arrives first; 0 shows
        // that the early answer is not lost.
        synchronized (session.lock) {                   // the sensor answers before the worker waits
            result = scan(false, Thread.State.BLOCKED);
            sensor.authenticationSucceeds();
        }
        assertEquals(0, (int) result.get(5, TimeUnit.SECONDS));

        waiting = null;
        result = scan(false, Thread.State.WAITING);
        session.callback.onAuthenticationError(9, "lockout");  // FINGERPRINT_ERROR_LOCKOUT_PERMANENT
        assertEquals(-100, (int) result.get(5, TimeUnit.SECONDS));
    }
}
