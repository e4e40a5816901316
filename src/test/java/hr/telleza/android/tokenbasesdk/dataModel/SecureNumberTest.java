/*
 * Checks that SecureNumber parses decimal text to an int, left-fills with a given number of
 * characters while keeping its value, and refuses text with a non-digit, a minus sign included,
 * with code 12.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import static hr.telleza.android.tokenbasesdk.dataModel.AttributeSetTest.assertCode;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureNumberTest {

    @Test
    public void parsesAndZeroFills() throws Exception {
        assertEquals(20, new SecureNumber(SecureBuffer.fromString("20")).toInt());
        SecureNumber otp = SecureNumber.fromInt(4711);
        // 4711 has four digits, so two fill zeros give the six-character 004711, and the value
        // still reads 4711.
        SecureNumber filled = otp.zeroFilled('0', 2);            // callers pass the number of digits missing
        assertEquals("004711", filled.toString());
        assertEquals(4711, filled.toInt());
        assertCode(12, () -> new SecureNumber(SecureBuffer.fromString("4a")).toInt());
        assertCode(12, () -> new SecureNumber(SecureBuffer.fromString("-1")).toInt());
    }
}
