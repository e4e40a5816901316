package hr.telleza.android.integrity;

/**
 * Strategy for deriving a value from stack trace frames.
 */
public interface ResultEvaluator {

    /**
     * Derives a timestamp from a stack trace array.
     *
     * @param stackTrace array of stack frame objects
     * @param clock source of timestamps for reactions
     * @return a timestamp representing the computed result
     * @throws Exception if evaluation fails.
     */
    long compute(Object[] stackTrace, ClockWindow320 clock)
            throws Exception;
}
