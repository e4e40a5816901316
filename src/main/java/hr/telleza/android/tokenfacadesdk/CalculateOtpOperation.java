/*
 * Holds a facade and one buffer until convert runs them. The tampering set is recorded first, then
 * primaryCalculator.calculateOtp computes from the stored buffer, and then the facade's
 * post-operation step runs.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

/**
 * primaryCalculator variant: tampering check, compute, then afterTokenOperation. The SecureBuffer is
 * returned as computed.
 */
final class CalculateOtpOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    private TokenFacade facade;
    /**
     * Kept as a reference from construction, so a change the caller makes to this buffer before
     * convert is seen by calculateOtp.
     */
    private SecureBuffer argument;
    CalculateOtpOperation(final TokenFacade facade, final SecureBuffer argument) {
        this.facade = facade;
        this.argument = argument;
    }

    @Override
    public final SecureBuffer convert(final Set<DetectedTamperingType> source) throws TokenException {
        // A TokenException thrown here propagates before any calculation, so neither the OTP nor
        // afterTokenOperation happens.
        TokenFacade.recordTampering(source);
        final SecureBuffer operationResult = facade.primaryCalculator.calculateOtp(argument);
        // Skipped when compute throws.
        TokenFacade.afterTokenOperation(facade);
        return operationResult;
    }
}
