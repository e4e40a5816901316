/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without cipher padding. The key is 128
 * bits, derived by PBKDF2-HMAC-SHA1 from the password and salt a subclass provides, and the
 * subclass also supplies the IV. initCiphers builds one encrypt and one decrypt Cipher, which
 * every later call reuses; encrypt and decrypt refuse to run until it has finished. The output is
 * a length header followed by ciphertext. That ciphertext covers an optional random block, the
 * data and random fill up to a block boundary, all XORed with an optional mask before encryption.
 * Both methods are synchronized because the two ciphers are shared instance state.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * AES/CBC cipher backend. Subclasses provide the password and salt for the PBKDF2 key derivation and the IV for the
 * ciphers; the ciphers are initialized by {@link #initCiphers()}.
 *
 */
@SuppressWarnings({"unused", "RedundantThrows", "EmptyMethod", "DesignForExtension"})
public abstract class SecureChannel implements TokenCipher {

  /** RNG to generate random data for the encryption/decryption implementation. */
  protected static SecureRandom secureRandom;

  // Both ciphers are null until initCiphers runs and become null again after close; blockSize
  // dereferences encryptCipher without a check.
  private Cipher encryptCipher;
  private Cipher decryptCipher;

  // Set only by initCiphers; until then encrypt and decrypt throw TokenException(18).
  private boolean initialized;

  /** Enables randomly generated prefix for the data. */
  private boolean randomPrefix;

  // The no-argument form derives the key at once, calling the abstract getters from inside this
  // constructor, before subclass field initializers run; those getters must not rely on such
  // fields.
  public SecureChannel() throws TokenException { this(true, false); }
  public SecureChannel(boolean init) throws TokenException { this(false, false); }
  public SecureChannel(boolean init, boolean random) throws TokenException {
    try {
      // secureRandom is static, so every construction replaces the generator shared by all
      // instances.
      secureRandom = SecureRandom.getInstance("SHA1PRNG");
      if (init) this.initCiphers();
      this.randomPrefix = random;
    } catch (NoSuchAlgorithmException e) {
      // Only a missing SHA1PRNG reaches this handler; initCiphers reports its own failures as
      // TokenException(-32).
      throw new TokenException(-31);
    }
  }

  /* Internal cipher key derivation function. */
  protected static SecretKey deriveKey(char[] password, byte[] salt, int keySize) throws NoSuchAlgorithmException, InvalidKeySpecException {
    // Runs 1000 PBKDF2 iterations. keySize is in bits, and initCiphers requests 128.
    PBEKeySpec spec = new PBEKeySpec(password, salt, 1000, keySize);
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
  }

  @Override public final int blockSize() { return this.encryptCipher.getBlockSize(); }

  @SuppressWarnings("SpellCheckingInspection")
  @Override public final synchronized byte[] encrypt(byte[] plainTextData, byte[] payloadXorMask) throws TokenException {
    if (!this.initialized) throw new TokenException(18);
    try (ByteArrayOutputStream sink = new ByteArrayOutputStream()) {
      try (ByteArrayOutputStream bridge = new ByteArrayOutputStream()) {
        DataOutputStream dataSink = new DataOutputStream(sink);
        DataOutputStream dataBridge = new DataOutputStream(bridge);
        sink.toByteArray();

        // Retrieve block size information.
        int blockSize = this.encryptCipher.getBlockSize();

        // -------------------------------------------------------
        // [Length]: one byte for lengths below 127,
        // otherwise the byte 127 followed by the int length
        // -------------------------------------------------------
        if (plainTextData.length < 127) {
          // Header examples: 20 data bytes give the single byte 20. 200 data bytes give the byte
          // 127 followed by the four-byte big-endian int 200, so 127 itself serves only as the
          // marker.
          dataSink.writeByte(plainTextData.length);
        } else {
          dataSink.writeByte(127);
          dataSink.writeInt(plainTextData.length);
        }
        // -------------------------------------------------------
        // [RandomBlob]
        // -------------------------------------------------------
        if (this.randomPrefix) {
          // The random block is one cipher block long and goes into bridge, so it is encrypted
          // with the data; the decrypting instance must have the same randomPrefix setting to
          // discard it.
          byte[] randomBlock = new byte[blockSize];
          secureRandom.nextBytes(randomBlock);
          dataBridge.write(randomBlock);
        }
        // -------------------------------------------------------
        // [PlainTextData]
        // -------------------------------------------------------
        int paddedLength = plainTextData.length + bridge.size();
        // Rounding up to whole blocks is needed because NoPadding rejects input that is not a
        // block multiple. Example with 16-byte blocks and a prefix: 20 data bytes give 36, which
        // is 2 blocks with remainder 4, so 3 blocks or 48 bytes. An empty input without a prefix
        // is raised to 1, so it still fills one block.
        if (paddedLength <= 0) {
          paddedLength = 1;
        }
        int dataBlocks = paddedLength / blockSize;
        if ((paddedLength % blockSize) != 0) {
          dataBlocks++;
        }
        int newLength = blockSize * dataBlocks;
        dataBridge.write(plainTextData);
        // -------------------------------------------------------
        // [Padding]
        // -------------------------------------------------------
        if (newLength > bridge.size()) {
          // The fill is random bytes, removed on decryption only through the length header; in the
          // example, bridge holds 36 bytes, so 12 fill bytes bring it to 48.
          byte[] padding = new byte[newLength - bridge.size()];
          secureRandom.nextBytes(padding);
          dataBridge.write(padding);
        }
        // -------------------------------------------------------
        // [CipherText] = Encrypt(([RandomBlob] + [PlainTextData] + [Padding]) XOR mask)
        // -------------------------------------------------------
        dataBridge.flush();
        byte[] payload = bridge.toByteArray();
        try {
          // The mask repeats over the whole payload, prefix and fill included, with byte i XORed
          // with mask[i % mask.length]; a null or empty mask leaves the payload unchanged, and
          // decrypt needs the same mask.
          if (payloadXorMask != null && payloadXorMask.length > 0) {
            for (int i = 0; i < payload.length; i++) {
              payload[i] ^= payloadXorMask[i % payloadXorMask.length];
            }
          }
          // doFinal returns the cipher to its initialized state, so the shared instance serves the
          // next call; the 20-byte example yields 1 header byte plus 48 ciphertext bytes, 49 in
          // all.
          dataSink.write(this.encryptCipher.doFinal(payload));
          dataSink.flush();
          return sink.toByteArray();
        } finally {
          // Runs whether or not encryption throws, passing the unencrypted payload buffer to
          // ProtectedValue.clear.
          ProtectedValue.clear(payload);
        }
      }
    } catch (GeneralSecurityException | IOException error) {
      // Stream and crypto failures alike are reported as TokenException(-32).
      throw new TokenException(-32);
    }
  }

  @SuppressWarnings("SpellCheckingInspection")
  @Override public final synchronized byte[] decrypt(byte[] encryptedData, byte[] payloadXorMask) throws TokenException {
    if (!this.initialized) throw new TokenException(18);
    try (ByteArrayInputStream source = new ByteArrayInputStream(encryptedData)) {
      DataInputStream dataSource = new DataInputStream(source);
      int dataLength;
      // An empty input makes readByte throw EOFException, which ends up as TokenException(-32).
      byte dataByte = dataSource.readByte();

      // Reverses the header: the byte 127 means a four-byte int length follows, and any other
      // byte, taken as unsigned, is the length itself.
      if (dataByte < 127) {
        dataLength = dataByte & 0xFF;
      } else {
        dataLength = dataSource.readInt();
      }

      // ByteArrayInputStream.available returns exactly the bytes left, so completeData receives
      // all the ciphertext after the header.
      byte[] completeData = new byte[source.available()];
      dataSource.read(completeData);

      byte[] decryptInput;
      int dataLenRemained = completeData.length % this.encryptCipher.getBlockSize();
      if (dataLenRemained != 0) {
        int paddingLength = this.encryptCipher.getBlockSize() - dataLenRemained;
        decryptInput = new byte[completeData.length + paddingLength];
        byte[] dummyAry = secureRandom.generateSeed(paddingLength);
        System.arraycopy(completeData, 0, decryptInput, 0, completeData.length);
        System.arraycopy(dummyAry, 0, decryptInput, completeData.length, dummyAry.length);
      } else {
        decryptInput = completeData;
      }

      byte[] decryptOutput = this.decryptCipher.doFinal(decryptInput);
      try {
        // Unmasking uses the same cyclic index as encrypt, since both count from the first byte of
        // the payload.
        if (payloadXorMask != null && payloadXorMask.length > 0) {
          for (int i = 0; i < decryptOutput.length; i++) {
            decryptOutput[i] ^= payloadXorMask[i % payloadXorMask.length];
          }
        }
        try (ByteArrayInputStream decryptedDataSouce = new ByteArrayInputStream(decryptOutput)) {
          DataInputStream dataDecryptInput = new DataInputStream(decryptedDataSouce);
          // With randomPrefix set, the first block is read and discarded before the data.
          if (this.randomPrefix) {
            byte[] buf = new byte[this.encryptCipher.getBlockSize()];
            dataDecryptInput.read(buf);
          }
          // Rejects a header that claims more bytes than remain; in the 20-byte example 32 bytes
          // remain, so 20 passes and the trailing 12 fill bytes are dropped.
          if (dataLength > decryptedDataSouce.available()) {
            throw new TokenException(-32);
          }
          byte[] realData = new byte[dataLength];
          dataDecryptInput.read(realData);
          return realData;
        }
      } finally {
        // decryptOutput goes to ProtectedValue.clear in every case; realData is a separate array
        // filled by read, so the returned bytes live outside that buffer.
        ProtectedValue.clear(decryptOutput);
      }
    } catch (GeneralSecurityException | IOException e) {
      throw new TokenException(-32);
    }
  }

  /** Provides the password for the encryption key derivation implementation. */
  public abstract char[] getPassword() throws TokenException;
  /** Provides the salt byte sequence for the encryption key derivation implementation. */
  public abstract byte[] getSalt() throws TokenException;
  /** Provides the IV byte sequence for the ciphers. */
  public abstract byte[] getIv() throws TokenException;

  /** Derives the key and initializes both ciphers. */
  protected final synchronized void initCiphers() throws TokenException {
    try {
      // Both ciphers use the same key and IV, so data encrypted by one instance decrypts only with
      // an instance whose getters return the same password, salt and IV.
      SecretKey secretKey = SecureChannel.deriveKey(this.getPassword(), this.getSalt(), 128);
      IvParameterSpec decParamsSpec = new IvParameterSpec(this.getIv());
      this.encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
      this.encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, decParamsSpec);
      this.decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
      this.decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, decParamsSpec);
      // Set only after both ciphers are ready, so on a first call any failure above leaves encrypt
      // and decrypt refusing to run.
      this.initialized = true;
    } catch (GeneralSecurityException e) {
      throw new TokenException(-32);
    }
  }

  @Override public void close() throws IOException {
    this.encryptCipher = null;
    this.decryptCipher = null;
  }

}
