/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte with the
 * high nibble first. Both directions map null to null.
 */
package hr.telleza.android.integrity;

public final class HexCodec {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(final byte[] bytes) {
        String hex;

        if (bytes == null) {
            hex = null;
        } else {
            final int count = bytes.length;
            final char[] hexChars = new char[count * 2];

            for (int index = 0; index < count; ++index) {
                // Masking with 240 before the unsigned shift keeps sign extension out: byte -1
                // gives 0xF0 >>> 4 = 15, so 'F'.
                hexChars[index * 2] = HEX_DIGITS[(bytes[index] & 240) >>> 4];
                hexChars[index * 2 + 1] = HEX_DIGITS[bytes[index] & 15];
            }
            hex = new String(hexChars);
        }
        return hex;
    }

    public static byte[] fromHex(final String data) {
        byte[] bytes;

        if (data == null) {
            bytes = null;
        } else {
            final int count = data.length();

            // Each pair of characters yields one byte, so "3C" gives (3 << 4) + 12 = 60. An odd
            // length ends in an exception when the last character has no partner.
            bytes = new byte[count / 2];
            for (int index = 0; index < count; index += 2) {
                bytes[index / 2] = (byte) ((Character.digit(data.charAt(index), 16) << 4) + Character.digit(data.charAt(index + 1), 16));
            }
        }
        return bytes;
    }
}
