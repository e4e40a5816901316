/*
 * Declares the single detection call: an implementation turns an int RASP configuration into
 * detected tampering types and returns the result of one of the two converters; TamperingEvaluator
 * may also notify the callback and call failureTrigger before converting.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.rasp_sdk.detection.callback.TamperingNotificationCallback;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Set;

public interface TamperingDetector {

    <R>
    R detect(TamperingNotificationCallback tamperingNotificationCallback,
             int typesRaspConfig,
             Converter<Set<DetectedTamperingType>, R> tamperingProcessor,
             Converter<Set<DetectedTamperingType>, R> mimicTamperingProcessor,
             FailureTrigger failureTrigger,
             ValueHolder<Set<DetectedTamperingType>> placeholderReturn)
            throws TokenException;

}
