package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * primaryCalculator counterpart of MimicCalculateMdsOperation: calculateMds on the array plus the single
 * argument, then afterTokenOperation. The array is held by reference, so later changes by the
 * caller are seen.
 */
final class CalculateMdsOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    private TokenFacade facade;
    private SecureBuffer[] arguments;
    private SecureBuffer argument;

    CalculateMdsOperation(final TokenFacade facade, final SecureBuffer[] arguments,
                   final SecureBuffer argument) {
        this.facade = facade;
        this.arguments = arguments;
        this.argument = argument;
    }

    @Override
    public final SecureBuffer convert(final Set<DetectedTamperingType> source) throws TokenException {
        TokenFacade.recordTampering(source);
        final SecureBuffer operationResult = facade.primaryCalculator.calculateMds(arguments, argument);
        TokenFacade.afterTokenOperation(facade);
        return operationResult;
    }
}
