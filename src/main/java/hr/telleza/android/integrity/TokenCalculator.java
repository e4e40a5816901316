package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Derives and combines SecureBuffer values from salts, passwords and tokens. Every operation
 * except resetState may throw TokenException.
 */
public interface TokenCalculator {
    SecureBuffer derive(SecureBuffer salt) throws TokenException;

    SecureBuffer combine(SecureBuffer salt, SecureBuffer password) throws TokenException;

    SecureBuffer combineAll(SecureBuffer[] salts, SecureBuffer token) throws TokenException;

    String getAlgorithm() throws TokenException;

    SecureBuffer subtract(SecureBuffer salt, SecureBuffer password) throws TokenException;

    void resetState();
}
