package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * Like CalculateValueOperation, but it uses secondaryTransformer and has no afterTokenOperation step.
 * The result is still converted to CharArrayExt.
 */
final class MimicCalculateValueOperation implements Converter<Set<DetectedTamperingType>, CharArrayExt> {
    private TokenFacade facade;
    private SecureBuffer first;
    private SecureBuffer second;

    MimicCalculateValueOperation(final TokenFacade facade, final SecureBuffer first, final SecureBuffer second) {
        this.facade = facade;
        this.first = first;
        this.second = second;
    }

    @Override
    public final CharArrayExt convert(final Set<DetectedTamperingType> source) throws TokenException {
        // A throw here prevents the transformer call.
        TokenFacade.recordTampering(source);

        return CharArrayExt.valueOf(facade.secondaryTransformer.calculateValue(first, second));
    }
}
