/*
 * Wraps one calculateCr call on the facade's primaryCalculator as a Converter whose input is the
 * detected tampering set, so the two buffers are fixed at construction and the tampering set
 * arrives only when convert runs. Inside convert, the set is recorded, then the computation runs,
 * then the facade's post-operation step runs.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * Runs primaryCalculator.calculateCr on two arguments. afterTokenOperation follows only a computation
 * that returns normally.
 */
final class CalculateCrOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    private TokenFacade facade;
    private SecureBuffer first;
    private SecureBuffer second;

    CalculateCrOperation(final TokenFacade facade, final SecureBuffer first,
                  final SecureBuffer second) {
        this.facade = facade;
        this.first = first;
        this.second = second;
    }

    @Override
    public final SecureBuffer convert(final Set<DetectedTamperingType> source) throws TokenException {
        // Recording comes first, so if recordTampering throws, calculateCr is never called.
        TokenFacade.recordTampering(source);
        final SecureBuffer operationResult = facade.primaryCalculator.calculateCr(first, second);
        // Runs after the result exists, so a throwing calculateCr skips this step entirely.
        TokenFacade.afterTokenOperation(facade);
        return operationResult;
    }
}
