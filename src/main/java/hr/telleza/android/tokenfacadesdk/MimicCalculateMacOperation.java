/*
 * Stores a facade and two buffers. On convert it records the given tampering set and then returns
 * secondaryCalculator.calculateMac on those buffers.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * Runs secondaryCalculator.calculateMac after the tampering check. Unlike CalculateMacOperation, no
 * afterTokenOperation follows.
 */
final class MimicCalculateMacOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    private TokenFacade facade;
    private SecureBuffer first;
    private SecureBuffer second;

    MimicCalculateMacOperation(final TokenFacade facade, final SecureBuffer first,
                       final SecureBuffer second) {
        this.facade = facade;
        this.first = first;
        this.second = second;
    }

    @Override
    public final SecureBuffer convert(final Set<DetectedTamperingType> source) throws TokenException {
        // Runs before the calculation, so a throw here means calculateMac is never called.
        TokenFacade.recordTampering(source);
        // The secondaryCalculator field is read at convert time, not at construction, so this uses
        // whatever calculator the facade holds then.
        return facade.secondaryCalculator.calculateMac(first, second);
    }
}
