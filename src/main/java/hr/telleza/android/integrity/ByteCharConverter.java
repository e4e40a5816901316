/*
 * Converts character data in two directions. encodeUtf8 turns a char array into UTF-8 bytes and
 * then hands its working arrays to the BiometricAuthenticator clearing helpers. longToChars writes
 * a long as decimal digits into a fresh char array.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

public final class ByteCharConverter {
    /**
     * Long.MIN_VALUE has no positive counterpart, so its digits are prepared once here and cloned
     * on each call.
     */
    private static final char[] MIN_LONG_CHARS = String.valueOf(Long.MIN_VALUE).toCharArray();

    public static byte[] encodeUtf8(final char[] input) {
        Charset csName = StandardCharsets.UTF_8;
        Objects.requireNonNull(input, "chars == null");
        Objects.requireNonNull(input, "charset == null");
        // CharBuffer.wrap is backed by input itself, so the array later passed to clearChars is
        // the caller's own array.
        CharBuffer charBuffer = CharBuffer.wrap(input);
        ByteBuffer byteBuffer = csName.encode(charBuffer);
        // The encoder's backing array can be longer than the encoded data, so only the range from
        // position to limit goes into the result.
        byte[] result = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        BiometricAuthenticator.clearChars(charBuffer.array());
        BiometricAuthenticator.clearBytes(byteBuffer.array());
        return result;
    }

    public static char[] longToChars(final long value) {
        char[] chars;

        // Math.abs(Long.MIN_VALUE) stays negative, which would break the digit loop below, hence
        // the cloned constant.
        if (value == Long.MIN_VALUE) {
            chars = MIN_LONG_CHARS.clone();
        } else {
            int size = (value < 0) ? 1 : 0;
            long current = Math.abs(value);

            // The digit count is floor(log10) + 1, so 12345 gives log10 of about 4.09, which means
            // 5 digits. Zero is counted separately because log10(0) is negative infinity.
            size += (current == 0) ? 1 : (int) (Math.log10(current) + 1);
            chars = new char[size];
            // Digits are filled from the right. For -42 the size is 3, giving '2' at index 2, '4'
            // at index 1 and a '0' at index 0, which the sign then replaces.
            for (int i = chars.length - 1; i >= 0; i--) {
                chars[i] = (char) ('0' + current % 10);
                current /= 10;
            }
            if (value < 0) {
                chars[0] = '-';
            }
        }
        return chars;
    }
}
