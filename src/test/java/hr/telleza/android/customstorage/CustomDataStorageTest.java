/*
 * Checks that CustomDataStorage, opened again on the same application context, still sees what an
 * earlier instance saved: strings, byte arrays, existence checks and removal.
 */
package hr.telleza.android.customstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomDataStorageTest {
    @Test
    public void keepsValuesAcrossInstances() {
        AlternateStorageLib storage = new CustomDataStorage(RuntimeEnvironment.getApplication());
        byte[] blob = {0, 1, -2, 127};
        storage.save("secret", "mtm");
        storage.save("blob", blob);

        AlternateStorageLib reopened = new CustomDataStorage(RuntimeEnvironment.getApplication());
        assertEquals("mtm", reopened.loadString("secret"));
        assertArrayEquals(blob, reopened.loadData("blob"));
        // Bytes read back as a string come out Base64 encoded with the DEFAULT flags, including
        // the trailing newline.
        assertEquals(Base64.encodeToString(blob, Base64.DEFAULT), reopened.loadString("blob"));
        assertTrue(reopened.exists("secret"));

        assertTrue(reopened.remove("secret"));
        // A removal through one instance is seen through the other.
        assertFalse(storage.exists("secret"));
        assertNull(storage.loadString("secret"));
        assertNull(storage.loadData("secret"));
        // Removing a key that was never saved still reports true.
        assertTrue(storage.remove("missing"));
    }
}
