/*
 * Computes an HMAC-SHA1 one-time password from a secret and a counter, and can append a Luhn-style
 * check digit. The counter bytes are signed as given. Four bytes from the truncation offset become
 * a 31-bit value, and its remainder by 10^digits is the code. The result is padded to digits, or
 * to digits+1 when a check digit is added.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureNumber;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public final class OtpCheckDigitCalculator {

    private static final int[] DIGITS_POWER = {
            1,
            1 * 10,
            1 * 10 * 10,
            1 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10 * 10 * 10 * 10 };
    // Digit sum of each digit doubled, used for the check digit
    private static final int[] DOUBLED_DIGITS = new int[] { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    public static SecureBuffer generateOtp(byte[] secretBytes, ProtectedValue pvCounter, ProtectedValue pvDigits, ProtectedValue pvCheckDigit, ProtectedValue pvTruncationOffset) throws RuntimeException, TokenException {
        boolean shouldAddCheckDigit = pvCheckDigit.booleanValue();
        int digits = pvDigits.intValue();
        int totalDigits = shouldAddCheckDigit ? digits + 1 : digits;
        byte[] counterBytes = pvCounter.decrypt(CryptoUtils.plainCipher(), null);
        byte[] hmacBytes = OcraCalculator.hmacSign("HmacSHA1", secretBytes, counterBytes);
        int initialOffset = hmacBytes[hmacBytes.length - 1] & 15;
        int offset = pvTruncationOffset.intValue();
        // A caller's offset is used only when it lies from 0 to 15 for the 20-byte SHA-1 output.
        // -1 or any larger value falls back to the dynamic offset taken from the last byte.
        if (offset < 0 || offset >= hmacBytes.length - 4) {
            offset = initialOffset;
        }
        int binaryCode = (hmacBytes[offset + 3] & 255) | ((hmacBytes[offset + 0] & 127) << 24) | ((hmacBytes[offset + 1] & 255) << 16) | ((hmacBytes[offset + 2] & 255) << 8);
        int otp = binaryCode % DIGITS_POWER[digits];

        if (shouldAddCheckDigit) {
            // The check digit is built from the right across exactly digits positions, doubling
            // the first, third and so on. For 1234 with 4 digits the sum is 8+3+4+1 = 16, the
            // remainder is 6 and the check digit is 4, giving 12344.
            int accumulatedValue = otp * 10;
            long tempOtp = otp;
            int i = digits;
            int sum = 0;
            boolean shouldDouble = true;
            while (i > 0) {
                int lastDigit = (int) (tempOtp % 10);
                tempOtp /= 10;
                if (shouldDouble) {
                    lastDigit = DOUBLED_DIGITS[lastDigit];
                }
                shouldDouble = !shouldDouble;
                sum += lastDigit;
                i--;
            }
            int remainder = sum % 10;
            otp = accumulatedValue + ( (remainder > 0) ? (10 - remainder) : remainder);
        }

        SecureNumber result = SecureNumber.fromInt(otp);
        return ((result.length() < totalDigits) ? result.zeroFilled('0', totalDigits - result.length()) : result).getValue();
    }
}
