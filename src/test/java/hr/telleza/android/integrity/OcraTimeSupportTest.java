/*
 * Builds attribute sets that hold only an OCRA suite and checks how OcraTimeSupport reads it:
 * counter-based or time-based, and the time step in seconds.
 */
package hr.telleza.android.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event and time modes as OcraHandler reads them from an entry's OCRA suite. */
@RunWith(RobolectricTestRunner.class)
public class OcraTimeSupportTest {

    /**
     * Stores the suite as typed attribute data under OCRA_SUITE with a fixed security mode, the
     * form the support methods read.
     */
    private static AttributeSet entry(String suite) throws Exception {
        AttributeSet entry = new AttributeSet();
        entry.putTyped(TokenConstants.AttributeNames.OCRA_SUITE.key(), SecureBuffer.fromString(suite).getValue(),
                SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
        return entry;
    }

    @Test
    public void dataInputsSelectCounterOrTimeStep() throws Exception {
        // A C in the data input marks the entry as counter-based, not time-based.
        AttributeSet counter = entry("OCRA-1:HOTP-SHA1-6:C-QA08");
        assertTrue(OcraTimeSupport.isCounterBased(counter));
        assertFalse(OcraTimeSupport.isTimeBased(counter));

        AttributeSet time = entry("OCRA-1:HOTP-SHA1-6:QA08-T30S");
        assertFalse(OcraTimeSupport.isCounterBased(time));
        assertTrue(OcraTimeSupport.isTimeBased(time));
        // The step unit scales the number: T30S gives 30, T2M gives 2 × 60 = 120, T2H gives 2 ×
        // 3600 = 7200.
        assertEquals(30, OcraTimeSupport.timeStep(time));
        assertEquals(120, OcraTimeSupport.timeStep(entry("OCRA-1:HOTP-SHA1-6:QA08-T2M")));
        assertEquals(7200, OcraTimeSupport.timeStep(entry("OCRA-1:HOTP-SHA1-6:QA08-T2H")));
        // No step given: the RFC's default of one minute.
        assertEquals(60, OcraTimeSupport.timeStep(entry("OCRA-1:HOTP-SHA1-6:QA08-T")));
    }
}
