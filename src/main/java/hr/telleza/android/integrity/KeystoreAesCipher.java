/*
 * Encrypts and decrypts with an AES key held in the platform keystore under the caller's alias
 * plus a suffix. One constructor loads an existing key. The other generates a new 128-bit key that
 * is usable only for a set number of seconds after user authentication. Both constructors fix the
 * alias first. encrypt emits the provider-chosen IV followed by CBC/PKCS7 ciphertext, and decrypt
 * expects exactly that layout, splitting off the first 16 bytes as the IV. Failures become
 * TokenException codes: -32 for key setup, -100 for cipher work and -126 for a non-positive
 * timeout.
 */
package hr.telleza.android.integrity;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class KeystoreAesCipher implements TokenCipher {

    private final SecretKey secretKey;
    private final String alias;

    public KeystoreAesCipher(final String keyAlias) throws TokenException, UnrecoverableKeyException {
        alias = keyAlias + TokenConstants.WRAP_KEY;
        try {
            KeyStore keyStore = KeyStore.getInstance(String.valueOf(TokenConstants.KEYSTORE_PROVIDER));
            // The keystore must be loaded, here with null parameters, before any entry can be
            // read.
            keyStore.load(null);
            // If no entry exists under the alias, getEntry yields null and the dereference fails;
            // the generic catch then turns that into code -32.
            secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();

        } catch (UnrecoverableKeyException e) {
            // Rethrown unchanged so callers can tell an unrecoverable key apart from the -32
            // failures.
            throw e;

        } catch (Exception e) {
            throw new TokenException(-32);

        }
    }

    public KeystoreAesCipher(final String keyAlias, final boolean cachedPin, int timeoutSeconds) throws TokenException {
        alias = keyAlias + TokenConstants.WRAP_KEY;

        // Zero or negative durations are rejected before any keystore work starts.
        if (timeoutSeconds <= 0) {
            throw new TokenException(-126);
        }

        try {

            // The key serves both directions, but only within timeoutSeconds after the user
            // authenticates. Its CBC mode and PKCS7 padding must match the transformation string
            // built in encrypt and decrypt.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(128)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(timeoutSeconds)
                    .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, String.valueOf(TokenConstants.KEYSTORE_PROVIDER));
            keyGenerator.init(keyGenParameterSpec);
            secretKey = keyGenerator.generateKey();

        } catch (Exception e) {
            throw new TokenException(-32);
        }
    }

    @Override
    public final int blockSize() {
        return 0;
    }

    @Override
    public final byte[] encrypt(byte[] input, byte[] mode) throws TokenException {
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] rawEncrypt = cipher.doFinal(input);
            // The provider generates the IV during init, so it is read back here and stored in
            // front of the ciphertext.
            byte[] iv = cipher.getIV();

            // The layout is IV then ciphertext. For example, a 20-byte input pads to 32 bytes,
            // giving 16 + 32 = 48 bytes out.
            byte[] output = new byte[rawEncrypt.length + iv.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(rawEncrypt, 0, output, iv.length, rawEncrypt.length);

            //Cleaning
            BiometricAuthenticator.clearBytes(rawEncrypt);
            // Both arrays have already been copied into output, so wiping them leaves the result
            // intact.
            BiometricAuthenticator.clearBytes(iv);

            return output;

        } catch (Exception e) {
            throw new TokenException(-100);
        }
    }

    @Override
    public final byte[] decrypt(byte[] input, byte[] mode) throws TokenException {
        try {

            // 16 bytes is both the AES block size and the IV length that encrypt writes.
            byte[] iv = new byte[16];
            // For example, 48 input bytes split into a 16-byte IV and 32 bytes of ciphertext. An
            // input shorter than 16 bytes gives a negative length here, which ends as code -100.
            byte[] rawEncrypt = new byte[input.length - iv.length];
            System.arraycopy(input, 0, iv, 0, iv.length);
            System.arraycopy(input, iv.length, rawEncrypt, 0, rawEncrypt.length);

            Pair<byte[], byte[]> data = new Pair<>(iv, rawEncrypt);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data.getFirst()));
            byte[] result = cipher.doFinal(data.getSecond());

            //Cleaning
            BiometricAuthenticator.clearBytes(data.getFirst());
            // Wipes only the split-off copies; the caller's input array is left as it is.
            BiometricAuthenticator.clearBytes(data.getSecond());

            return result;

        } catch (Exception e) {
            throw new TokenException(-100);
        }
    }

    @Override
    public final void close() throws IOException {

    }
}
