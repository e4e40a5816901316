/*
 * Round-trips data through the channel with a fixed password, salt and all-zero IV supplied by a
 * small subclass. It covers both settings of the random-prefix flag and empty, short, 300-byte and
 * 70000-byte inputs. It also checks that a different mask does not give back the plaintext, and it
 * pins the ciphertext length of 16 unmasked bytes.
 */
package hr.telleza.android.integrity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The AES channel under every key provider, with key material given here instead of hidden values. */
public class SecureChannelTest {
    private static final class Channel extends SecureChannel {
        Channel(boolean random) throws Exception {
            // The second constructor argument chooses whether a random prefix is used; initCiphers
            // runs once the subclass is constructed.
            super(false, random);
            initCiphers();
        }

        @Override public char[] getPassword() { return "password".toCharArray(); }
        @Override public byte[] getSalt() { return new byte[]{1, 2, 3, 4, 5, 6, 7, 8}; }
        @Override public byte[] getIv() { return new byte[16]; }
    }

    @Test
    public void roundTripsWithMaskAndRandomPrefix() throws Exception {
        byte[] mask = {5, 6, 7};
        byte[] longData = new byte[300];
        Arrays.fill(longData, (byte) 42);
        for (boolean random : new boolean[]{false, true}) {
            Channel channel = new Channel(random);
            // For each prefix setting the inputs range from empty up to 70000 zero bytes, so both
            // the smallest and a large length go through encrypt and decrypt.
            for (byte[] data : new byte[][]{{}, "secret".getBytes(), longData, new byte[70000]}) {
                assertArrayEquals(data, channel.decrypt(channel.encrypt(data, mask), mask));
            }
        }
        byte[] data = "0123456789abcdef".getBytes();
        Channel channel = new Channel(false);
        // Decrypting with the one-byte mask {1} instead of {5, 6, 7} must not give back the
        // original sixteen bytes, so the mask takes part in the result.
        assertFalse(Arrays.equals(data, channel.decrypt(channel.encrypt(data, mask), new byte[]{1})));
        // The record reader reads a length header as exactly blockSize() + 1 bytes.
        assertEquals(channel.blockSize() + 1, channel.encrypt(data, null).length);
    }
}
