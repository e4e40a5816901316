/*
 * Covers SecureBuffer and ProtectedValue. Wrapped text must survive wiping of the caller's array
 * and of the copy getChars returns. Equality must hold across buffers and protected values. New
 * buffers come from concat, derive, substring, lowercasing and left padding. A recycled buffer
 * refuses reads with code 11. ProtectedValue converts ints, longs and booleans, refuses a long
 * read of an int with code 10, and hides its text when printed.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Robolectric for the Android crypto provider: the desktop JDK's AES refuses the PBKDF2 key that ProtectedValue's cipher uses. */
@RunWith(RobolectricTestRunner.class)
public class SecureBufferTest {

    @Test
    public void keepsAndComparesText() throws Exception {
        char[] source = "4711".toCharArray();
        SecureBuffer kept = SecureBuffer.wrap(source);
        Arrays.fill(source, 'x');                       // callers wipe their array after wrapping
        char[] copy = kept.getChars();
        Arrays.fill(copy, 'x');                         // and wipe what getChars hands out
        // Both wipes have happened, yet the buffer still reads 4711, so neither the wrapped array
        // nor the returned copy is its own storage.
        assertEquals("4711", kept.toString());
        assertEquals(4, kept.length());

        assertTrue(kept.equals(SecureBuffer.fromString("4711")));
        assertTrue(kept.equals(SecureBuffer.fromString("4711").getValue()));   // SlotTable compares with a ProtectedValue
        assertFalse(kept.equals(SecureBuffer.fromString("4712")));
        // Equality needs the same length as well as the same characters, so a prefix is not equal.
        assertFalse(kept.equals(SecureBuffer.fromString("471")));
        assertEquals(null, SecureBuffer.fromString(null));
    }

    @Test
    public void concatPadAndSearch() throws Exception {
        SecureBuffer head = SecureBuffer.fromString("ab");
        SecureBuffer both = head.concat(SecureBuffer.fromString("Cd-Q12"), true);
        assertEquals("abCd-Q12", both.toString());
        assertRefused(head, 11);                        // the flag clears the receiver

        SecureBuffer kept = SecureBuffer.fromString("ab");
        // derive with false appends without clearing, so the original still reads ab afterwards.
        assertEquals("abx", kept.derive(SecureBuffer.fromString("x"), false).toString());
        assertEquals("ab", kept.toString());

        assertEquals(4, both.indexOf('-'));
        // Searching from index 1 skips the only a, which sits at index 0, so the result is -1.
        assertEquals(-1, both.indexOf('a', 1));
        // lastIndexOf('-') is 4; adding 2 steps past the dash and the Q, so the substring runs
        // from 6 to 8 and reads 12.
        assertEquals("12", both.substring(both.lastIndexOf('-') + 2, both.length()).toString());
        assertEquals("abcd-q12", both.toLowerCase().toString());
        assertTrue(both.contains(SecureBuffer.fromString("d-Q")));
        assertFalse(both.contains(SecureBuffer.fromString("dQ")));

        SecureBuffer code = SecureBuffer.fromString("42");
        // A count of 3 puts three fill characters in front, so the two digits of 42 become the
        // five of 00042.
        code.pad('0', 3);
        assertEquals("00042", code.toString());
    }

    @Test
    public void clearedValueIsRefused() throws Exception {
        SecureBuffer value = SecureBuffer.fromString("1234");
        value.recycle();
        assertRefused(value, 11);
        assertFalse(value.equals(SecureBuffer.fromString("1234")));
        // A recycled buffer converts to an empty CharArrayExt instead of throwing.
        assertEquals(0, CharArrayExt.valueOf(value).length());
    }

    @Test
    public void protectedValueNumbers() throws Exception {
        ProtectedValue counter = ProtectedValue.ofInt(0x1ff);
        // 0x1ff plus one carries into the ninth bit: 511 becomes 512, which is 0x200.
        counter.increment();
        assertEquals(0x200, counter.intValue());
        assertEquals(-2L, ProtectedValue.ofLong(-2L).longValue());
        assertTrue(ProtectedValue.ofBoolean(true).booleanValue());
        try {
            // The counter was made from an int, so reading it as a long fails with code 10.
            counter.longValue();
            fail();
        } catch (TokenException e) {
            assertEquals(10, e.getCode());
        }
    }

    @Test
    public void printedProtectedValueHidesItsText() throws Exception {
        assertFalse(SecureBuffer.fromString("s3cret").getValue().toString().contains("s3cret"));
    }

    private static void assertRefused(SecureBuffer value, int code) {
        try {
            // getChars is the read that must fail; reaching fail means the buffer was still
            // readable.
            value.getChars();
            fail();
        } catch (TokenException e) {
            assertEquals(code, e.getCode());
        }
    }
}
