package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Reads the data inputs of an entry's OCRA suite (the field after the last ':', RFC 6287 section
 * 6.3) the way OcraCalculator does, so that a counter is incremented exactly when it is hashed and
 * a time step exactly when one is. An instance is the clock the licence check reads.
 */
public final class OcraTimeSupport {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static SecureBuffer dataInputs(AttributeSet tokenEntry) throws TokenException {
        SecureBuffer suite = new SecureBuffer(tokenEntry.findValue(TokenConstants.AttributeNames.OCRA_SUITE)).toLowerCase();
        return suite.substring(suite.lastIndexOf(':') + 1, suite.length());
    }

    public static boolean isCounterBased(AttributeSet tokenEntry) throws TokenException {
        return dataInputs(tokenEntry).indexOf('c', 0) != -1;
    }

    public static boolean isTimeBased(AttributeSet tokenEntry) throws TokenException {
        return dataInputs(tokenEntry).indexOf('t', 0) != -1;
    }

    /**
     * Seconds per time step from "T&lt;n&gt;S", "T&lt;n&gt;M" or "T&lt;n&gt;H"; 60 (the RFC's 1M) when the
     * suite gives none or a zero step, since the result is a divisor.
     */
    public static long timeStep(AttributeSet tokenEntry) throws TokenException {
        SecureBuffer inputs = dataInputs(tokenEntry);
        int index = inputs.indexOf('t', 0) + 1;
        long steps = 0;
        while (index < inputs.length() && Character.isDigit(inputs.charAt(index))) {
            steps = steps * 10 + (inputs.charAt(index) - '0');
            index++;
        }
        char unit = index < inputs.length() ? inputs.charAt(index) : 'm';
        long step = steps * (unit == 's' ? 1 : unit == 'h' ? 3600 : 60);
        return step > 0 ? step : 60;
    }
}
