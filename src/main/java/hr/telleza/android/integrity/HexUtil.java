package hr.telleza.android.integrity;

/**
 * Java class HexUtil.
 * Helper class, bytes to hex string converter
 */
public final class HexUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     *
     * @param b bytes to be converted to hex
     * @return  hex string value
     */
    public static String toHex(byte[] b) {
        String result = null;
        if(b != null) {
            int len = b.length;
            char[] buffer = new char[len * 2];
            for(int i = 0; i < len; i++) {
                buffer[i * 2] = HEX_DIGITS[(b[i] & 0xF0) >>> 4];
                buffer[i * 2 + 1] = HEX_DIGITS[b[i] & 0x0F];
            }
            result = new String(buffer);
        }
        return result;
    }
}
