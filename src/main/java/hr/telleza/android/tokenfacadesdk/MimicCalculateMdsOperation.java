/*
 * Defers a calculateMds call on the facade's secondaryCalculator until convert receives the
 * tampering set. The class also hosts a static factory that turns a PinningType and a list of
 * buffers into a PinningStrategy. The factory uses only its parameters and shares no state with
 * the instance fields.
 */
package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.integrity.Converter;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.List;
import java.util.Set;

/**
 * Runs calculateMds on the facade's secondaryCalculator, but only after the received tampering set has
 * been checked. Both arguments are held by reference.
 */
class MimicCalculateMdsOperation implements Converter<Set<DetectedTamperingType>, SecureBuffer> {
    final TokenFacade facade;
    final SecureBuffer[] arguments;
    final SecureBuffer extraArgument;

    MimicCalculateMdsOperation(final TokenFacade facade, final SecureBuffer[] arguments,
                           final SecureBuffer extraArgument) {
        super();
        this.facade = facade;
        this.arguments = arguments;
        this.extraArgument = extraArgument;
    }

    /**
     * PUBLIC_KEY yields PublicKeyPinChecker and CERTIFICATE yields EncodedCertificateChecker, each
     * given the list. NONE falls to the default NoPinningChecker, which receives no list. A null
     * pinningType makes the switch throw NullPointerException.
     */
    static hr.telleza.android.integrity.PinningStrategy createPinningStrategy(PinningType pinningType,
                                                                                  List<SecureBuffer> trustedCertificates) {
        hr.telleza.android.integrity.PinningStrategy result;
        switch (pinningType) {
            case PUBLIC_KEY:
                result = new hr.telleza.android.integrity.PublicKeyPinChecker(trustedCertificates);
                break;
            case CERTIFICATE:
                result = new hr.telleza.android.integrity.EncodedCertificateChecker(trustedCertificates);
                break;
            default:
                result = new hr.telleza.android.integrity.NoPinningChecker();
        }
        return result;
    }

    @Override
    public SecureBuffer convert(Set<DetectedTamperingType> source) throws TokenException {
        // Must come first: if recordTampering throws, calculateMds is never reached.
        TokenFacade.recordTampering(source);
        // Unlike CalculateMdsOperation, no afterTokenOperation step follows; the calculator's
        // result is returned as it is.
        return facade.secondaryCalculator.calculateMds(arguments, extraArgument);
    }
}
