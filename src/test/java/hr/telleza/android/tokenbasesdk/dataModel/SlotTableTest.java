/*
 * Builds a slot table from a header that holds the token id and two slots, one with a name
 * attribute and one without. It then checks slot lookup by name, reading the token id back as
 * text, refusal of a null value, and the order of iteration.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import static hr.telleza.android.tokenbasesdk.dataModel.AttributeSetTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import hr.telleza.android.integrity.SecurityModeNegative;
import hr.telleza.android.integrity.TokenConstants;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlotTableTest {

    private static ProtectedValue pv(String text) {
        return SecureBuffer.fromString(text).getValue();
    }

    @Test
    public void findsSlotsAndTheTokenId() throws Exception {
        AttributeSet header = new AttributeSet();
        header.putTyped(TokenConstants.DEFAULT_TOKEN_ID.getKey(), pv("SN-42"),
                SecurityModeNegative.tokenSNWithLocalPasswordWithoutDeviceFingerprint);
        AttributeSet named = new AttributeSet();
        named.putTyped(TokenConstants.SlotKeys.NAME.getKey(), pv("alias"), SecurityModeNegative.none);
        AttributeSet unnamed = new AttributeSet();
        SlotTable table = new SlotTable(header, named, unnamed);

        assertSame(unnamed, table.findSlot(pv("x"), null));     // no name asked: the slot without one
        // A name that no slot carries fails with code 9 rather than returning null.
        assertCode(9, () -> table.findSlot(pv("x"), SecureBuffer.fromString("nope")));

        // The text of the token id stored in the header under its security mode comes back from
        // decryptString.
        assertEquals("SN-42", table.decryptString());
        assertCode(-1, () -> table.setValue(null));

        Iterator<AttributeSet> it = table.iterator();            // header first, then the slots, as they are written
        assertSame(header, it.next());
        assertSame(named, it.next());
        assertSame(unnamed, it.next());
        assertEquals(false, it.hasNext());
    }
}
