package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.integrity.CryptoUtils;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Just a wrapper for SecureBuffer that works with digits.
 */
public final class SecureNumber {

    /**
     * base buffer
     */
    private SecureBuffer value = null;


    /**
     * Default constructor - initializes with empty SecureBuffer
     *
     * @throws TokenException
     */
    public SecureNumber() throws TokenException {
        this(new SecureBuffer());
    }


    /**
     * Default constructor
     *
     * @param secb input secure buffer object
     */
    public SecureNumber(final SecureBuffer secb) {
        CryptoUtils.plainCipher();
        value = secb;
    }


    /**
     * Fill a buffer with the given symbol and combine it with the current value.
     * The current value is cleared afterwards.
     *
     * @param filler   the symbol to be copied
     * @param length   how many times will the symbol appear
     * @param prepends ignored
     * @return a new instance with the result
     * @throws TokenException on buffer errors
     */
    private SecureNumber fillAndWrap(final char filler, final int length, final boolean prepends) throws TokenException {
        final char[] filling = new char[length];
        try {                                                       // ensure we always delete filling
            SecureBuffer.fill(filling, filler);

            final SecureBuffer secb = SecureBuffer.wrap(filling);
            return new SecureNumber(secb.concat(this.value, true));
        } finally {
            SecureBuffer.fill(filling, '0');                      // ensure we always destroy filling
            this.value.clear();
        }
    }

    public static SecureNumber fromInt(final int intValue) throws TokenException {
        return new SecureNumber(SecureBuffer.wrap(Integer.toString(intValue).toCharArray()));
    }

    /**
     * Expose the underlying SecureBuffer value.
     *
     * @return the SecureBuffer
     */
    public final SecureBuffer getValue() {
        return this.value;
    }


    /**
     * "0"-prefix the current value with a given number of zeros.
     *
     * @param count how many zeros to prepend (callers pass the digits missing)
     * @return a new instance with the prefixed SecureBuffer
     * @throws TokenException on buffer errors
     */
    public final SecureNumber zeroFilled(final char unused, final int count) throws TokenException {
        return fillAndWrap('0', count, true /* prepend */);
    }


    /**
     * Length of current value
     *
     * @return just the int
     * @throws TokenException on buffer errors
     */
    public final int length() throws TokenException {
        return this.value.length();
    }


    /**
     * Convert the current value to int
     *
     * @return just the int
     * @throws TokenException if not a number
     */
    public final int toInt() throws TokenException {
        int result = 0;
        final char[] ca = this.value.getChars();
        try {
            for (final char c : ca) {
                if (Character.isDigit(c)) {
                    result = (result * 10) + c - 0x30;
                } else {
                    throw new TokenException(12);
                }
            }
        } finally {
            SecureBuffer.fill(ca, '0');                // ensure we always destroy original
        }
        return result;
    }

    @Override
    public final String toString() {
        return this.value.toString();
    }

}
