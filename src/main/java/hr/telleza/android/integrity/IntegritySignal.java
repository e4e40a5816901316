package hr.telleza.android.integrity;

/**
 * A check that encodes its verdict as a time value, which the matching ClockWindow decodes.
 */
public interface IntegritySignal {

    long currentTime();

}
