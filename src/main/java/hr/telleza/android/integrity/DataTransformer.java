/*
 * Defines a computation that turns a data buffer and a token id into a SecureBuffer, plus a
 * separate argument-less reset.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public interface DataTransformer {
    SecureBuffer calculateValue(SecureBuffer data, SecureBuffer tokenId) throws TokenException;

    void reset();
}
