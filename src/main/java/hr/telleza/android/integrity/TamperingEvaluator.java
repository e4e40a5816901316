/*
 * detect asks each probe to filter the configuration, ORs the four results into one vector, and
 * reads action bits from it in every 4-bit group: 0x2 notifies the callback, 0x8 calls
 * failureTrigger.fail, and 0x1 picks the mimic converter over the normal one. The detected types
 * come from each probe's own group.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.rasp_sdk.detection.callback.TamperingNotificationCallback;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.HashSet;
import java.util.Set;

/**
 * Combines the results of the four probes into the detected tampering types.
 */
public final class TamperingEvaluator implements TamperingDetector {

    private final MaskProvider debugCheck, emulatorCheck, rootCheck, hookCheck;

    public TamperingEvaluator(MaskProvider debugCheck, MaskProvider emulatorCheck, MaskProvider rootCheck, MaskProvider hookCheck) {
        this.debugCheck = debugCheck;
        this.emulatorCheck = emulatorCheck;
        this.rootCheck = rootCheck;
        this.hookCheck = hookCheck;
    }

    /**
     * Each value is tested only against its own group (hooking uses 0xF00), so a type is added
     * when any bit of that group came back; no hits give an empty set.
     */
    private static Set<DetectedTamperingType> toTamperingTypes(long debugging,
                                                  long emulation,
                                                  long rooting,
                                                  long hooking) {
        Set<DetectedTamperingType> tamperingTypes = new HashSet<>();
        if ((debugging & 0x000000000000000Fl) > 0) {
            tamperingTypes.add(DetectedTamperingType.DEBUGGING);
        }
        if ((emulation & 0x00000000000000F0l) > 0) {
            tamperingTypes.add(DetectedTamperingType.EMULATOR);
        }
        if ((rooting & 0x000000000000F000l) > 0) {
            tamperingTypes.add(DetectedTamperingType.ROOT);
        }
        if ((hooking & 0x000000000000F00l) > 0) {
            tamperingTypes.add(DetectedTamperingType.HOOK);
        }
        return tamperingTypes;
    }

    @Override
    public final <R> R detect(TamperingNotificationCallback tamperingNotificationCallback,
                              int typesRaspConfig,
                              Converter<Set<DetectedTamperingType>, R> tamperingProcessor,
                              Converter<Set<DetectedTamperingType>, R> mimicTamperingProcessor,
                              FailureTrigger failureTrigger,
                              ValueHolder<Set<DetectedTamperingType>> placeholderReturn)
            throws TokenException {

        long debugging = this.debugCheck.applyMask(typesRaspConfig);
        long emulation = this.emulatorCheck.applyMask(typesRaspConfig);
        long rooting = this.rootCheck.applyMask(typesRaspConfig);
        long hooking = this.hookCheck.applyMask(typesRaspConfig);

        long vector = debugging | emulation | rooting | hooking;
        // Notification needs a 0x2 bit in any group and a non-null callback; a null callback is
        // skipped without error.
        if ((vector & 0x0000000000002222l) > 0) {
            if (tamperingNotificationCallback != null) {
                tamperingNotificationCallback.onTamperingDetected(toTamperingTypes(debugging, emulation, rooting, hooking));
            }
        }

        // failureTrigger must be non-null whenever a 0x8 bit can be set. Notification happens before
        // this call.
        if ((vector & 0x0000000000008888l) > 0) {
            // If fail() throws, the method ends here and no converter runs.
            failureTrigger.fail();
        }

        // Example: config 0x0023 with only the debugging probe hitting gives debugging 0x3 and
        // vector 0x3, so 0x3 & 0x2222 notifies with {DEBUGGING}, 0x3 & 0x8888 is 0 so fail() is
        // not called, and 0x3 & 0x1111 selects mimicTamperingProcessor. This call builds a fresh
        // set, separate from the callback's.
        Set<DetectedTamperingType> detectedTypes = toTamperingTypes(debugging, emulation, rooting, hooking);
        // With nothing detected, vector is 0 and tamperingProcessor receives an empty set.
        return (vector & 0x0000000000001111l) > 0
                ? mimicTamperingProcessor.convert(detectedTypes)
                : tamperingProcessor.convert(detectedTypes);
    }

}
