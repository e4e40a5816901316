/*
 * Checks the named attribute set. Typed puts add new names with a security mode, while a plain put
 * only replaces the value of a name already present. Lookups accept a ProtectedValue or a
 * SecureBuffer and return null for an unknown or null name, and iteration keeps insertion order. A
 * duplicate name is refused with code 24 and an untyped new name with code 25; addAll copies
 * another set under the same duplicate rule. assertCode is also used by the other tests in this
 * package.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import hr.telleza.android.integrity.SecurityModeNegative;
import hr.telleza.android.integrity.SecurityModePositive;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributeSetTest {

    /**
     * Each call builds a new value from the text, so the assertions rely on equals comparing
     * content.
     */
    private static ProtectedValue pv(String text) {
        return SecureBuffer.fromString(text).getValue();
    }

    @Test
    public void storesAndFindsByName() throws Exception {
        AttributeSet set = new AttributeSet();
        set.putTyped(pv("counter"), pv("7"), SecurityModeNegative.none);
        set.putTyped(pv("secret"), pv("s3"), SecurityModePositive.withPinWithApplicationId);

        assertEquals(pv("7"), set.findValue(pv("counter")));
        assertEquals(pv("s3"), set.findValue(SecureBuffer.fromString("secret")));
        assertNull(set.findValue(pv("missing")));
        assertNull(set.findValueFor(null));

        set.put(pv("counter"), pv("8"));                // strict store replaces the value
        assertEquals(pv("8"), set.findValue(pv("counter")));

        Iterator<Attribute> it = set.iterator();        // in the order added, as the record writer stores them
        assertEquals(pv("counter"), it.next().getName());
        assertEquals(pv("secret"), it.next().getName());
        assertEquals(false, it.hasNext());
    }

    @Test
    public void refusesDuplicatesAndUntypedNewNames() throws Exception {
        AttributeSet set = new AttributeSet();
        set.putTyped(pv("counter"), pv("7"), SecurityModeNegative.none);
        assertCode(24, () -> set.putTyped(pv("counter"), pv("9"), SecurityModeNegative.none));
        assertCode(25, () -> set.put(pv("other"), pv("9")));

        // Copying into an empty set succeeds; copying the same names a second time collides with
        // code 24.
        AttributeSet read = new AttributeSet();       // what the store does with each group it reads back
        read.addAll(set);
        assertEquals(pv("7"), read.findValue(pv("counter")));
        assertCode(24, () -> read.addAll(set));
    }

    interface Step {
        void run() throws TokenException;
    }

    /**
     * Passes only if step throws a TokenException carrying the given code. A normal return fails,
     * and any other exception propagates out of the test.
     */
    static void assertCode(int code, Step step) {
        try {
            step.run();
            fail();
        } catch (TokenException e) {
            assertEquals(code, e.getCode());
        }
    }
}
