package hr.telleza.android.integrity;

import android.content.Context;
import android.os.CancellationSignal;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Biometric check used by TokenFacade: whether the device can authenticate, and one
 * authentication that answers 0 on success or a negative TokenException code.
 */
public interface IAuthenticator {
    boolean canAuthenticate(Context context) throws TokenException;

    int startAuthentication(Context context, CancellationSignal cancellationSignal, boolean retryOnFailure);
}
