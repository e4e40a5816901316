package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Computes OTP, challenge-response and MAC values for a named token application. Every operation
 * except resetState may throw TokenException.
 */
public interface TokenCalculator {
    SecureBuffer calculateOtp(SecureBuffer tokenId) throws TokenException;

    SecureBuffer calculateCr(SecureBuffer challenge, SecureBuffer tokenId) throws TokenException;

    SecureBuffer calculateMds(SecureBuffer[] macData, SecureBuffer tokenId) throws TokenException;

    String getTokenId() throws TokenException;

    SecureBuffer calculateMac(SecureBuffer macData, SecureBuffer tokenId) throws TokenException;

    void resetState();
}
