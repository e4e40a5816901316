package hr.telleza.android.integrity;

import static org.junit.Assert.assertArrayEquals;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plain cipher gives a ProtectedValue's own bytes back, the same on every read (file names derive from them). */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Test
    public void readsAndStoresPlainBytesDeterministically() throws Exception {
        byte[] plain = {1, 2, 3, 4, 5};
        ProtectedValue value = new ProtectedValue(plain.clone());
        byte[] first = value.decrypt(CryptoUtils.plainCipher(), null);
        first[0] = 0; // callers clear what they are given; the stored value must not change
        assertArrayEquals(plain, value.decrypt(CryptoUtils.plainCipher(), null));
        assertArrayEquals(plain, value.decrypt(CryptoUtils.plainCipher(), new byte[]{9, 9}));

        ProtectedValue stored = new ProtectedValue();
        stored.set(plain.clone(), CryptoUtils.plainCipher(), new byte[]{7});
        assertArrayEquals(plain, stored.decrypt(CryptoUtils.plainCipher(), null));
    }
}
