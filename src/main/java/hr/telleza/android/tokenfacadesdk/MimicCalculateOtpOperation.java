/*
 * Defers secondaryCalculator.calculateOtp on one stored buffer until convert receives a tampering
 * set, which TokenFacade.recordTampering handles first.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * secondaryCalculator variant with no afterTokenOperation step. Only the tampering check comes before
 * the computation.
 */
final class MimicCalculateOtpOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    private TokenFacade facade;
    /**
     * Held by reference; this class neither copies nor clears the buffer.
     */
    private SecureBuffer argument;

    MimicCalculateOtpOperation(final TokenFacade facade, final SecureBuffer argument) {
        this.facade = facade;
        this.argument = argument;
    }

    @Override
    public final SecureBuffer convert(final Set<DetectedTamperingType> source) throws TokenException {
        TokenFacade.recordTampering(source);
        // Any TokenException from the calculator propagates unchanged, and the calculator is
        // looked up on the facade at convert time.
        return facade.secondaryCalculator.calculateOtp(argument);
    }
}
