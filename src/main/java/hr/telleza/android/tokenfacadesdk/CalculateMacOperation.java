/*
 * Defers one MAC calculation until convert is called with a tampering set. The set goes to
 * TokenFacade.recordTampering, and then the facade's primaryCalculator computes from the two
 * buffers fixed at construction.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * Runs primaryCalculator.calculateMac after the tampering check. afterTokenOperation runs only when
 * the calculation returns normally.
 */
final class CalculateMacOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    private TokenFacade facade;
    private SecureBuffer first;
    private SecureBuffer second;

    CalculateMacOperation(final TokenFacade facade, final SecureBuffer first,
                     final SecureBuffer second) {
        this.facade = facade;
        this.first = first;
        this.second = second;
    }

    @Override
    public final SecureBuffer convert(final Set<DetectedTamperingType> source) throws TokenException {
        // Comes first, so a TokenException from it stops both the calculation and
        // afterTokenOperation.
        TokenFacade.recordTampering(source);
        final SecureBuffer operationResult = facade.primaryCalculator.calculateMac(first, second);
        // Uses the facade given at construction, the same one whose calculator produced the
        // result.
        TokenFacade.afterTokenOperation(facade);
        return operationResult;
    }
}
