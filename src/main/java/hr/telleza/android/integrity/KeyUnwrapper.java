package hr.telleza.android.integrity;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyUnwrapper {
  private SecretKey key;
  private EncryptionAlgorithm keyWrapMode;

  /**
   * Creates KeyUnwrapper used to unwrap key used for key exchange.
   *
   * @param keyExchangeMode      Key exchange mode.
   * @param keyExchangeSecretKey Key used for key exchange.
   */
  public KeyUnwrapper(EncryptionAlgorithm keyExchangeMode, SecretKey keyExchangeSecretKey) {
    keyWrapMode = keyExchangeMode;
    key = keyExchangeSecretKey;
  }

  /**
   * Expects the 16-byte IV first and the ciphertext after it; for example, 48 bytes give 32 bytes
   * of ciphertext. Input shorter than 16 bytes fails in bb.get. Every failure is rethrown
   * unchecked, and the decrypted bytes become the AES key as they are.
   */
  private Key decryptAesCbc(final byte[] enc) {
    try {
      ByteBuffer bb = ByteBuffer.wrap(enc);
      byte iv[] = new byte[16];
      bb.get(iv);
      byte payload[] = new byte[enc.length - iv.length];
      bb.get(payload);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] b = cipher.doFinal(payload);
      return new SecretKeySpec(b, "AES");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Key unwrapAesKeyWrap(final byte[] wrapped) {
    try {
      Cipher cipher = Cipher.getInstance("AESWrap");
      cipher.init(Cipher.UNWRAP_MODE, key);
      return cipher.unwrap(wrapped, "RAW", Cipher.SECRET_KEY);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Unwraps key using KeyUnwrapper key.
   *
   * @param wrapped Key to be unwrapped.
   * @return Unwrapped key.
   */
  public final Key unwrapKey(final byte[] wrapped) {
    // Only AES128_KEY_WRAP uses the AESWrap cipher. Every other mode takes the CBC path with the
    // IV prefix, and a null mode throws NullPointerException.
    switch (keyWrapMode) {
      case AES128_KEY_WRAP:
        return unwrapAesKeyWrap(wrapped);
      default:
        return decryptAesCbc(wrapped);
    }
  }
}
