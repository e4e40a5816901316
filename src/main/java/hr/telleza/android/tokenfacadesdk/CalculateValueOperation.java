/*
 * Holds a calculateValue call on the facade's primaryTransformer with its two buffers until
 * convert is given the tampering set. The transformer yields a SecureBuffer, and that buffer is
 * handed back to the caller as a CharArrayExt.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * Checks tampering, computes with primaryTransformer, runs afterTokenOperation, and then returns the
 * result as a CharArrayExt.
 */
final class CalculateValueOperation implements Converter<Set<DetectedTamperingType>, CharArrayExt> {
    private TokenFacade facade;
    private SecureBuffer first;
    private SecureBuffer second;

    CalculateValueOperation(final TokenFacade facade, final SecureBuffer first, final SecureBuffer second) {
        this.facade = facade;
        this.first = first;
        this.second = second;
    }

    @Override
    public final CharArrayExt convert(final Set<DetectedTamperingType> source) throws TokenException {
        TokenFacade.recordTampering(source);
        // If calculateValue throws, neither afterTokenOperation nor the CharArrayExt conversion
        // runs.
        final SecureBuffer operationResult = facade.primaryTransformer.calculateValue(first, second);
        TokenFacade.afterTokenOperation(facade);
        // The conversion happens only after afterTokenOperation has returned normally.
        return CharArrayExt.valueOf(operationResult);
    }
}
