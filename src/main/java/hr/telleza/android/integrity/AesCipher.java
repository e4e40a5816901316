/*
 * Encrypts and decrypts with one AES key in CBC mode with PKCS7 padding, as a TokenCipher. The
 * constructor unwraps the ProtectedValue key and sets up one encrypting and one decrypting Cipher,
 * both with the IV from the static buffer. encrypt and decrypt then run doFinal on those ciphers.
 * Calls fail with error 18 unless the constructor finished and set ready. close drops both
 * ciphers.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher implements TokenCipher {

    /**
     * Static IV source shared by every instance; getIv reads it as Base64 text.
     */
    private static final SecureBuffer ivSource = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory
            .create().o().T().R().r().Y().V().y().J().H().Z().J().w().ao().H().ad().Z().N().J()
            .y().Z().H().I().W().W().b();

    private final ProtectedValue key;

    private Cipher encryptCipher;

    private Cipher decryptCipher;

    private boolean ready;

    /**
     * The key is unwrapped with the plain cipher once for each Cipher. A security failure becomes
     * error -32. Any other exception is only printed, so ready stays false and later calls fail
     * with 18.
     */
    public AesCipher(ProtectedValue key) throws TokenException {
        this.key = key;
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.decrypt(CryptoUtils.plainCipher(),
                            null), "AES"),
                    new IvParameterSpec(getIv()));

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.decrypt(CryptoUtils.plainCipher(),
                            null), "AES"),
                    new IvParameterSpec(getIv()));
            ready = true;
        } catch (GeneralSecurityException ex) {
            throw new TokenException(-32);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the stored characters to bytes with the platform charset and Base64-decodes them,
     * so both modes of every instance get the same IV.
     */
    private static byte[] getIv() throws TokenException {

        char[] ivChars = ivSource.getChars();
        byte[] ivBytes = new String(ivChars).getBytes();
        return Base64.decode(ivBytes, Base64.DEFAULT);
    }

    @Override
    public final int blockSize() {
        return encryptCipher.getBlockSize();
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] aad) throws TokenException {
        if (!ready) {
            throw new TokenException(18);
        }
        // doFinal puts the cipher back in its init state, so each call encrypts a whole message on
        // its own with the same IV; aad is ignored.
        try {
            return encryptCipher.doFinal(data);
        } catch (Exception ex) {
            throw new TokenException(-100);
        }
    }

    @Override
    public final byte[] decrypt(byte[] data, byte[] aad) throws TokenException {
        if (!ready) {
            throw new TokenException(18);
        }
        try {
            // Any failure, such as bad padding or a wrong key, is reported as error -100.
            return decryptCipher.doFinal(data);
        } catch (Exception ex) {
            throw new TokenException(-100);
        }
    }

    @Override
    public final void close() throws IOException {
        encryptCipher = null;
        decryptCipher = null;
    }
}
