/*
 * Implements TokenCipher with an RSA key pair held in the keystore whose provider name comes from
 * TokenConstants.KEYSTORE_PROVIDER. The alias is fixed at construction. Encrypt creates the pair
 * when the alias is absent, while decrypt only looks it up and never creates one. Encryption uses
 * the certificate's public key and decryption the keystore private key, both with PKCS#1 padding.
 * Every failure becomes a TokenException, with code -35 for encrypt and -36 for decrypt.
 */
package hr.telleza.android.integrity;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public final class KeystoreRsaCipher implements TokenCipher {
    private final String alias;
    private final boolean userAuthRequired;
    /**
     * Applied only when a pair is generated, so an existing pair keeps the settings it was created
     * with.
     */
    private final int authValiditySeconds;

    public KeystoreRsaCipher(final String name,
                             final SecureBuffer prefix) throws TokenException {
        // Defaults to a key usable without user authentication.
        this(name, prefix, false, 0);
    }

    public KeystoreRsaCipher(final String name,
                             final SecureBuffer prefix,
                             final boolean authRequired,
                             final int validitySeconds) throws TokenException {
        // The prefix text is appended to name, so the same name with a different prefix addresses
        // a different keystore entry.
        alias = name + prefix.toString();
        userAuthRequired = authRequired;
        authValiditySeconds = validitySeconds;
        // An authentication-bound key needs a positive validity window, so this throws -126
        // otherwise. The fields set above never escape because construction fails.
        if (authRequired && validitySeconds <= 0) {
            throw new TokenException(-126);
        }
    }

    private byte[] encryptWithKey(final String alias,
                                  final KeyStore.LoadStoreParameter configuration,
                                  final byte[] plainData) throws TokenException {
        try {
            KeyStore keystore = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            // The keystore must be loaded before it is queried; null supplies no stream or
            // password.
            keystore.load(null);
            PublicKey publicKey;
            if (keystore.containsAlias(alias)) {
                publicKey = keystore.getCertificate(alias).getPublicKey();
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, TokenConstants.KEYSTORE_PROVIDER.toString());
                // The purpose is decrypt only. The padding declared here must match the
                // transformation used below, or the keystore rejects the private-key operation.
                KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                if (userAuthRequired) {
                    specBuilder.setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(authValiditySeconds);
                }
                KeyGenParameterSpec spec = specBuilder.build();
                generator.initialize(spec);
                generator.generateKeyPair();
                // The generated pair is not kept; its public key is read back from the certificate
                // the keystore stores with it.
                publicKey = keystore.getCertificate(alias).getPublicKey();
            }
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // RSA with PKCS#1 padding accepts at most the modulus length minus 11 bytes per call,
            // so larger input makes doFinal throw, which ends as -35.
            return cipher.doFinal(plainData);
        } catch (Exception ex) {
            // Any exception, including lookup and generation failures, is traced and then replaced
            // by code -35 without the original cause.
            Trace.record();
            Trace.flush();
            throw new TokenException(-35);
        }
    }

    private static byte[] decryptWithKey(final String alias,
                                         final byte[] cipherData) throws TokenException {
        try {
            KeyStore keystore = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            keystore.load(null);
            // A missing alias yields a null key, which makes init throw. That case and an
            // authentication-bound key used outside its validity window both end as -36.
            PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, null);
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(cipherData);
        } catch (Exception ex) {
            Trace.record();
            Trace.flush();
            throw new TokenException(-36);
        }
    }

    @Override
    public int blockSize() {
        return 0;
    }

    @Override
    public byte[] encrypt(final byte[] data,
                          final byte[] context) throws TokenException {
        // context is ignored, and no keystore load parameter is passed.
        return encryptWithKey(alias, null, data);
    }

    @Override
    public byte[] decrypt(final byte[] data,
                          final byte[] context) throws TokenException {
        return decryptWithKey(alias, data);
    }

    @Override
    public void close() throws IOException {
    }
}
