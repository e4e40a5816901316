/*
 * Recovers an eight-digit value from a numeric challenge by removing a four-byte AES mask tied to
 * a binding salt, in two formats. decodeChallenge handles a challenge with a trailing check digit
 * and a row selector, and also returns the adjusted salt it used. decodeValue handles a challenge
 * that is entirely numeric. Both adjust the salt to a nearby number with a required residue,
 * AES-encrypt it under a key derived from appHash, keep 27 bits and XOR them with the challenge
 * body. Any exception in either path yields a nine-character SHA-1 based code of the challenge
 * instead.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes numeric challenges masked with an AES derived value. When a challenge
 * cannot be decoded, a SHA-1 derived code is returned instead.
 */
public final class OcraCodec {

    /**
     * Each row is read as {field3, field2}: column 1 gives the tens digit of the salt residue
     * target, and column 0 is prefixed as a leading digit to the eight-digit body before it is
     * unmasked.
     */
    private static int[][] suffixTable = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}};
    /**
     * Challenge numbers are split by this divisor into a quotient, which picks a table row or a
     * residue, and a remainder below 2^27 that carries the masked value.
     */
    private static long rangeBase = 134217728; // 2^27

    /**
     * The returned pair holds the decoded digits and the salt that was used. On the fallback path
     * it holds the SHA-1 code and an unmodified copy of bindingSalt. The iterations argument is
     * not read.
     */
    public static Pair<SecureBuffer, byte[]> decodeChallenge(String challenge, byte[] bindingSalt, byte[] appHash, byte iterations) throws TokenException {
        // Cloned before any parsing so the fallback pair still carries the salt as passed in.
        byte[] originalSalt = bindingSalt.clone();

        try {
            // The last character minus '0' is the check digit; it is only meaningful when that
            // character is a digit.
            int checksum = challenge.charAt(challenge.length() - 1) - 48;
            String numericPart = challenge.substring(0, challenge.length() - 1);
            // Example: "1342177335" gives checksum 5, numericPart "134217733", fieldType 1 and
            // numericBody "5". That yields enc "00000005", field2 1, field3 0 and target 15.
            int fieldType = (int) (Long.parseLong(numericPart) / rangeBase);

            // A value equal to suffixTable.length passes this test but fails on the row lookup
            // below; either way the catch block returns the SHA-1 fallback.
            if (fieldType < 0 || fieldType > suffixTable.length)
                throw new Exception("Integrity of the message violated!");

            String numericBody = String.valueOf(Long.parseLong(numericPart) - rangeBase * fieldType);
            String enc = padDigits(numericBody, 8);
            int field2 = suffixTable[fieldType][1];
            int field3 = suffixTable[fieldType][0];
            int target = field2 * 10 + checksum;
            byte[] cleansalt = bindingSalt.clone();
            // The loop tries 30 consecutive candidates, salt-20 to salt+9. For a non-negative salt
            // value these cover every residue mod 30, so one matches when target is 0..29. If
            // nothing matches, cleansalt stays a copy of the original salt.
            for (int it = -20; it < 10; it++) {
                long val = BiometricAuthenticator.bytesToLong(cleansalt) + it;
                if (val % 30 == target) {
                    BiometricAuthenticator.clearBytes(cleansalt);
                    cleansalt = longToBytes(val, 4);
                    break;
                }
            }

            byte[] paddedSalt = bindingSalt.clone();
            // Right-aligns the four-byte salt into an array of the caller's salt length,
            // zero-filling the front; a longer salt array would be truncated to paddedSalt.length
            // instead.
            if (cleansalt.length < paddedSalt.length) {
                int cnt = 0;
                for (int i = 0; i < paddedSalt.length; i++) {
                    if (i < paddedSalt.length - cleansalt.length) {
                        paddedSalt[i] = 0;
                    } else {
                        paddedSalt[i] = cleansalt[cnt];
                        cnt++;
                    }
                }
            } else {
                System.arraycopy(cleansalt, 0, paddedSalt, 0, paddedSalt.length);
            }

            BiometricAuthenticator.clearBytes(cleansalt);
            // Example: field3 0 and enc "00000005" parse to 5; field3 1 would give 100000005.
            byte[] fieldBytes = longToBytes(Long.parseLong(field3 + enc), 4);

            byte[] key1 = aesEncryptByte((byte) 1, appHash);
            byte[] toEncrypt = paddedSalt.length == 16
                    ? paddedSalt.clone()
                    : BiometricAuthenticator.padBytesTo16(paddedSalt, 16);

            byte[] encryptedBytes = aesEncrypt(key1, toEncrypt);
            BiometricAuthenticator.clearBytes(key1);
            BiometricAuthenticator.clearBytes(toEncrypt);

            // Keeping only three bits of the first byte leaves 27 of the 32 bits, the same width
            // as rangeBase.
            byte[] keyModified = maskFirstByte(encryptedBytes);
            BiometricAuthenticator.clearBytes(encryptedBytes);

            byte[] xorResult = xorBytes(fieldBytes, keyModified);
            BiometricAuthenticator.clearBytes(fieldBytes);
            BiometricAuthenticator.clearBytes(keyModified);

            char[] finalChars = ByteCharConverter.longToChars(BiometricAuthenticator.bytesToLong(xorResult));
            SecureBuffer finalResult = SecureBuffer.fromChars(finalChars);
            BiometricAuthenticator.clearChars(finalChars);
            BiometricAuthenticator.clearBytes(xorResult);

            // More than eight digits means the unmasked value is outside the expected range, so
            // the SHA-1 fallback is used.
            if (finalResult.length() > 8)
                throw new Exception("Invalid encrypted challenge");
            if (finalResult.length() < 8)
                finalResult.pad('0', 8 - finalResult.length());

            return new Pair<>(finalResult, paddedSalt);
        } catch (Exception ex) {
            return new Pair<>(SecureBuffer.fromChars(sha1Digits(challenge.toCharArray())), originalSalt);
        }
    }

    private static String padDigits(String value, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i < length - value.length()) {
                result.append("0");
            } else {
                result.append(value.charAt(i - length + value.length()));
            }
        }
        return result.toString();
    }

    /**
     * Derives a key by encrypting the single byte data1, padded to one 16-byte block, under data2
     * with AES/ECB. data2 must be a valid AES key length, or the init call throws.
     */
    private static byte[] aesEncryptByte(byte data1, byte[] data2) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] inParr = {data1};
        byte[] prePad = BiometricAuthenticator.padBytesTo16(inParr, 16);
        BiometricAuthenticator.clearBytes(inParr);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

        SecretKeySpec key = new SecretKeySpec(data2, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedByte = cipher.doFinal(prePad);
        BiometricAuthenticator.clearBytes(prePad);
        return encryptedByte;
    }

    /**
     * Keeps the last four bytes of the array from BiometricAuthenticator.longToBytes; the size
     * argument is not read, and the result is always four bytes.
     */
    private static byte[] longToBytes(long value, int size) {
        byte[] tmp = BiometricAuthenticator.longToBytes(value);
        byte[] bytes = new byte[4];
        int cnt = bytes.length - 1;
        for (int i = tmp.length - 1; i >= 0 && cnt >= 0; i--) {
            bytes[cnt] = tmp[i];
            cnt--;
        }
        BiometricAuthenticator.clearBytes(tmp);
        return bytes;
    }

    private static byte[] maskFirstByte(byte[] bytes) {
        return new byte[]{(byte) (bytes[0] & 7), bytes[1], bytes[2], bytes[3]};
    }

    /**
     * Combines only the first four bytes, so both inputs need at least four.
     */
    private static byte[] xorBytes(byte[] arr1, byte[] arr2) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (arr1[i] ^ arr2[i]);
        }
        return bytes;
    }

    /**
     * Turns text into nine characters. SHA-1 yields 20 bytes, so the last eight are copied and
     * read as a long. Its absolute value is then converted to chars and left to padCharsToNine
     * when shorter, or cut to its first nine characters when longer.
     */
    private static char[] sha1Digits(char[] text) {
        char[] result;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(ByteCharConverter.encodeUtf8(text));
            byte[] digiBytes = md.digest();
            byte[] returnedBytes = Objects.requireNonNull(digiBytes, "array == null");
            if (8 > returnedBytes.length) {
                throw new IllegalArgumentException("Specified requiredLength was bigger than " +
                        "current array size. Array size was " + returnedBytes.length +
                        ", and required length is " + 8);
            }

            // last 8 bytes of the digest
            byte[] divided = (returnedBytes.length == 8) ? returnedBytes : new byte[8];
            if (divided != returnedBytes) {
                System.arraycopy(returnedBytes, returnedBytes.length - divided.length, divided, 0, divided.length);
            }
            long longHash = BiometricAuthenticator.bytesToLong(divided);
            long total = Math.abs(longHash);
            BiometricAuthenticator.clearBytes(digiBytes);
            char[] tmp = ByteCharConverter.longToChars(total);
            if (tmp.length < 9) {
                result = BiometricAuthenticator.padCharsToNine(tmp, '0', 9);
                BiometricAuthenticator.clearChars(tmp);
            } else if (tmp.length > 9) {
                result = new char[9];
                System.arraycopy(tmp, 0, result, 0, result.length);
                BiometricAuthenticator.clearChars(tmp);
            } else {
                result = tmp;
            }
        } catch (NoSuchAlgorithmException ex1) {
            // Without SHA-1 a random value from 100000000 to 999999998 is used, which is always
            // nine digits.
            result = ByteCharConverter.longToChars(100000000 + new SecureRandom().nextInt(899999999));
        }
        return result;
    }

    /**
     * Example: "134217733" gives selector 1 and value 5. The salt is moved to the first of 64
     * consecutive numbers, salt-30 to salt+33, whose residue mod 64 equals the selector. Returns
     * null when no candidate matches, which is the case for any selector of 64 or more.
     */
    public static SecureBuffer decodeValue(String challenge, byte[] bindingSalt, byte[] appHash, byte iterations) throws TokenException {
        SecureBuffer decodedValue;
        try {
            long challengeNumber = Long.parseLong(challenge);
            int selector = (int) (challengeNumber / rangeBase);

            byte[] salt = null;
            long res = 0;
            for (int i = -30; i < 34; i++) {
                long val = BiometricAuthenticator.bytesToLong(bindingSalt) + i;
                if (val % 64 == selector) {
                    res = val;
                    salt = longToBytes(res, 4);
                    break;
                }
            }

            if (res % 64 != selector)
                return null;

            byte[] key = aesEncryptByte((byte) 1, appHash);
            byte[] salt16 = BiometricAuthenticator.padBytesTo16(salt, 16);
            byte[] encrypted = aesEncrypt(key, salt16);
            BiometricAuthenticator.clearBytes(salt);
            BiometricAuthenticator.clearBytes(key);
            BiometricAuthenticator.clearBytes(salt16);

            // The same 27-bit mask as in decodeChallenge, but keyed on the adjusted salt alone,
            // padded to 16 bytes.
            byte[] keyModified = maskFirstByte(encrypted);
            BiometricAuthenticator.clearBytes(encrypted);
            byte[] value = longToBytes(challengeNumber - rangeBase * selector, 4);
            byte[] xorResult = xorBytes(value, keyModified);
            BiometricAuthenticator.clearBytes(value);
            BiometricAuthenticator.clearBytes(keyModified);

            char[] buffer = ByteCharConverter.longToChars(BiometricAuthenticator.bytesToLong(xorResult));
            decodedValue = SecureBuffer.fromChars(buffer);
            BiometricAuthenticator.clearChars(buffer);
            BiometricAuthenticator.clearBytes(xorResult);

            if (decodedValue.length() > 8)
                throw new Exception("Invalid encrypted challenge");
            if (decodedValue.length() < 8)
                decodedValue.pad('0', 8 - decodedValue.length());
        } catch (Exception e) {
            decodedValue = SecureBuffer.fromChars(sha1Digits(challenge.toCharArray()));
        }
        return decodedValue;
    }

    private static byte[] aesEncrypt(byte[] key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(data);
    }
}
