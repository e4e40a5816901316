/*
 * Exercises the storage pieces beneath the persistent token store. The store must refuse to be
 * built without file storage. The file storage writes, renames, reads, checks and deletes files
 * through the application context. The record reader copies input into a chosen slice of a buffer.
 * Robolectric supplies the Android context that the file calls need.
 */
package hr.telleza.android.integrity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentTokenStoreTest {
    @Test
    public void refusesMissingFileStorage() {
        try {
            new PersistentTokenStore(null, RuntimeEnvironment.getApplication());
            fail();
        } catch (TokenException e) {
            assertEquals(19, e.getCode());
        }
    }

    @Test
    public void fileStorageRenamesOverTarget() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecureFileStorage storage = new SecureFileStorage("device".toCharArray());
        storage.writeFile(new byte[]{1, 2}, "a", context);
        storage.writeFile(new byte[]{3}, "b", context);

        // Renaming onto an existing name replaces it: b ends up holding a's two bytes and a is
        // gone. A second rename, or a delete of a file already removed, returns false instead of
        // throwing.
        assertTrue(storage.renameFile("a", "b", context));
        assertArrayEquals(new byte[]{1, 2}, storage.readFile("b", context));
        assertFalse(storage.fileExists("a", context));
        assertFalse(storage.renameFile("a", "b", context));
        assertTrue(storage.deleteFile("b", context));
        assertFalse(storage.deleteFile("b", context));
    }

    @Test
    public void recordReaderFillsTheGivenPartOfTheBuffer() throws Exception {
        byte[] data = {9, 9, 0, 0};
        // Offset 2 and length 2: the two input bytes land at indexes 2 and 3, and the two nines
        // before them stay untouched.
        new RandomPaddedReader(new ByteArrayInputStream(new byte[]{1, 2})).readFully(data, 2, 2);
        assertArrayEquals(new byte[]{9, 9, 1, 2}, data);
    }
}
