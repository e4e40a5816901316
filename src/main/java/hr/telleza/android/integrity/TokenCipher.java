/*
 * Byte-array cipher that takes an XOR mask on each call, reports its block size, and is closed
 * after use.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.Closeable;

public interface TokenCipher extends Closeable {
    byte[] encrypt(byte[] data, byte[] xorMask) throws TokenException;

    byte[] decrypt(byte[] data, byte[] xorMask) throws TokenException;

    int blockSize();
}
