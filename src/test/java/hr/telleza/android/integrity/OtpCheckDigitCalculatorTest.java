/*
 * Checks OtpCheckDigitCalculator.generateOtp against HOTP values for a fixed secret, wrapping each
 * input in a ProtectedValue, with digit count, Luhn check digit and fixed or dynamic truncation
 * offset varied one at a time.
 */
package hr.telleza.android.integrity;

import static org.junit.Assert.assertEquals;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HOTP as OcraHandler.calculateOtp calls it: secret, counter, digits, check digit, truncation offset.
 * Robolectric supplies the cipher provider ProtectedValue needs.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpCheckDigitCalculatorTest {
    /** RFC 4226 appendix D. */
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final String[] RFC4226 = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};

    /**
     * The generated code is compared as text, so leading zeros count.
     */
    private static String otp(long counter, int digits, boolean checkDigit, int offset) throws Exception {
        return OtpCheckDigitCalculator.generateOtp(SECRET, ProtectedValue.ofLong(counter), ProtectedValue.ofInt(digits),
                ProtectedValue.ofBoolean(checkDigit), ProtectedValue.ofInt(offset)).toString();
    }

    @Test
    public void followsRfc4226WithDynamicTruncation() throws Exception {
        for (int counter = 0; counter < RFC4226.length; counter++) {
            // An offset of -1 selects dynamic truncation.
            assertEquals(RFC4226[counter], otp(counter, 6, false, -1));
        }
        // Counter 1 at 8 digits ends in the 6-digit value 287082, because both take the same
        // truncated number, modulo 10^8 and 10^6.
        assertEquals("94287082", otp(1, 8, false, -1));
        // Leading zeros are kept.
        assertEquals("026920", otp(30, 6, false, -1));
    }

    @Test
    public void truncationOffsetIsUsedOnlyWhenFourBytesFit() throws Exception {
        // Offset 0 reads the four bytes at the start of the digest and gives a different code.
        assertEquals("717529", otp(1, 6, false, 0));
        // 16 is not taken as a fixed offset for the 20-byte SHA-1 digest, so the result matches
        // dynamic truncation.
        assertEquals(RFC4226[1], otp(1, 6, false, 16));
    }

    @Test
    public void checkDigitIsLuhnAppended() throws Exception {
        // Luhn on 755224: doubling from the right gives 8+2+4+5+1+7 = 27, so the check digit is 3.
        assertEquals("7552243", otp(0, 6, true, -1));
        assertEquals("2870822", otp(1, 6, true, -1));
        assertEquals("0269209", otp(30, 6, true, -1));
    }
}
