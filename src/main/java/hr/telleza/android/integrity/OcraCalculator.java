/*
 * Computes an OCRA challenge-response value. generateOcra splits the lowercased suite into an
 * algorithm field, an HMAC field and an input field. It checks the algorithm and picks HmacSHA1,
 * HmacSHA256 or HmacSHA512. It then lays out the message as the suite bytes, a zero separator, and
 * fixed-size counter, question, password, session and timestamp slots. The message is signed with
 * hmacSign and cut to the digit count by dynamic truncation. validateChallenge and encodeCounter
 * support that layout, and hmacSign is also used by OtpCheckDigitCalculator.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureNumber;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OcraCalculator {

    /**
     * Holds the powers of ten from 10^0 to 10^8. The digit count indexes this table, so a count
     * above 8 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER = {
            1,
            1 * 10,
            1 * 10 * 10,
            1 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10 * 10 * 10,
            1 * 10 * 10 * 10 * 10 * 10 * 10 * 10 * 10 };
    // Suite fragments are assembled at runtime instead of being stored as plain strings
    private static final SecureBuffer SUPPORTED_ALGORITHM = RandomValueFactory.create().ac().p().k().m().as().h().b();
    /**
     * The three fragments are tested against the HMAC field in this order, and the first one found
     * picks the Mac algorithm.
     */
    private static final SecureBuffer SHA1_FUNCTION = RandomValueFactory.create().l().I().m().h().b();
    private static final SecureBuffer SHA256_FUNCTION = RandomValueFactory.create().l().I().m().an().r().Z().b();
    private static final SecureBuffer SHA512_FUNCTION = RandomValueFactory.create().l().I().m().r().h().an().b();

    /**
     * Returns the response zero-padded to the digit count from the second suite field. A missing
     * counter, password, session info or timestamp leaves its slot as zeros; a shorter password or
     * session info (its UTF-8 bytes) fills its slot from the start.
     */
    public static SecureBuffer generateOcra(SecureBuffer ocraSuite, byte[] sharedSecretBytes, ProtectedValue counter, SecureBuffer question, byte[] password, String sessionInfo, Long timestamp, boolean flag) throws RuntimeException, TokenException {
        // Fields are parsed from the lowercased copy so suite letters match in any case, while the
        // bytes signed later come from the original suite.
        SecureBuffer suiteCopy = ocraSuite.toLowerCase();
        int suiteLength = ocraSuite.length();

        SecureBuffer algorithmPart = suiteCopy.substring(0, suiteCopy.indexOf(':', 0));
        // The HMAC field runs from the first colon to the second, and the input field starts after
        // the last colon.
        SecureBuffer hmacPart = suiteCopy.substring(algorithmPart.length() + 1, suiteCopy.indexOf(':', algorithmPart.length() + 1));
        SecureBuffer answerPart = suiteCopy.substring(suiteCopy.lastIndexOf(':') + 1, suiteCopy.length());

        if (!algorithmPart.contains(SUPPORTED_ALGORITHM)) {
            throw new RuntimeException("OCRA algorithm not supported");
        }

        String hmacAlgorithm;
        if (hmacPart.contains(SHA1_FUNCTION)) {
            hmacAlgorithm = "HmacSHA1";
        } else if (hmacPart.contains(SHA256_FUNCTION)) {
            hmacAlgorithm = "HmacSHA256";
        } else if (hmacPart.contains(SHA512_FUNCTION)) {
            hmacAlgorithm = "HmacSHA512";
        } else {
            throw new RuntimeException("HMAC function in OCRA suite not supported");
        }

        // The digit count is the number after the last '-' of the HMAC field, so a field ending in
        // '-6' gives 6-digit responses.
        int totalDigits = new SecureNumber(hmacPart.substring(hmacPart.lastIndexOf('-') + 1, hmacPart.length())).toInt();

        // Each input letter is looked for anywhere in the lowercased third field, so any
        // occurrence of the letter reserves that slot; only 's' must start an input, since it also
        // appears inside "psha1" or "t30s".
        int counterSize = (answerPart.indexOf('c', 0) != -1) ? 8 : 0;
        int questionIndex = answerPart.indexOf('q', 0);
        int questionSizeNeeded = 0;
        // A question slot needs a valid challenge, and validateChallenge throws before any HMAC
        // work is done.
        if (questionIndex != -1) {
            validateChallenge(answerPart, question);
            questionSizeNeeded = 128;
        }
        int passwordSize = (answerPart.indexOf('p', 0) != -1) ? 20 : 0;
        int sessionInfoIndex = answerPart.indexOf('s', 0);
        // Skips an 's' that is not preceded by '-'. In 'psha1-s064' the first 's' follows 'p' and
        // is skipped, and the next one follows '-'. An 's' at index 0 is taken as is.
        while (sessionInfoIndex > 0 && answerPart.charAt(sessionInfoIndex - 1) != '-') {
            sessionInfoIndex = answerPart.indexOf('s', sessionInfoIndex + 1);
        }
        int sessionInfoSize = 0;
        if (sessionInfoIndex != -1) {
            sessionInfoSize = 64;
        }
        int timestampSize = (answerPart.indexOf('t', 0) != -1) ? 8 : 0;

        // Slot sizes are 8 bytes for the counter, 128 for the question, 20 for the password, 64
        // for the session and 8 for the timestamp, and the +1 is a zero byte after the suite. A
        // 20-character suite with a counter and a question needs 20 + 1 + 8 + 128 = 157 bytes.
        byte[] inputBytes = new byte[suiteLength + counterSize + questionSizeNeeded + passwordSize + sessionInfoSize + timestampSize + 1];
        byte[] suiteBytes = ocraSuite.getValue().decrypt(CryptoUtils.plainCipher(), null);
        System.arraycopy(suiteBytes, 0, inputBytes, 0, suiteBytes.length);

        // Inputs start after the separator. Each slot advances currentOffset whether or not a
        // value was written, which keeps later slots at fixed positions.
        int currentOffset = suiteLength + 1;
        if (counterSize > 0) {
            boolean counterExists = counter != null && counter.length() > 0;
            if (counterExists) {
                // encodeCounter returns 8 bytes, which fill the slot exactly, so the index reduces
                // to currentOffset + itr.
                byte[] counterBytes = encodeCounter(counter);
                int writeOffset = counterSize;
                if (counterBytes.length == 9) {
                    for (int itr = 0; itr < counterSize && itr < counterBytes.length; itr++) {
                        inputBytes[itr + writeOffset - counterBytes.length + currentOffset] = counterBytes[itr + 1];
                    }
                } else {
                    for (int itr = 0; itr < counterSize && itr < counterBytes.length; itr++) {
                        inputBytes[itr + writeOffset - counterBytes.length + currentOffset] = counterBytes[itr];
                    }
                }
            }
        }
        currentOffset += counterSize;

        if (questionSizeNeeded > 0) {
            // The challenge's own bytes are copied from the slot start. A shorter challenge leaves
            // the rest of the 128 bytes zero, and a longer one is cut at 128.
            byte[] questionBytes = question.getValue().decrypt(CryptoUtils.plainCipher(), null);
            int writeOffset = questionSizeNeeded;
            for (int itr = 0; itr < writeOffset && itr < questionBytes.length; itr++) {
                inputBytes[itr + currentOffset] = questionBytes[itr];
            }
        }
        currentOffset += questionSizeNeeded;
        if (passwordSize > 0 && password != null) {
            System.arraycopy(password, 0, inputBytes, currentOffset, Math.min(password.length, passwordSize));
        }
        currentOffset += passwordSize;

        if (sessionInfoSize > 0) {
            if (sessionInfo != null) {
                byte[] sessionBytes = sessionInfo.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(sessionBytes, 0, inputBytes, currentOffset, Math.min(sessionBytes.length, sessionInfoSize));
            }
            currentOffset += sessionInfoSize;
        }

        if (timestampSize > 0 && timestamp != null) {
            // Writes the timestamp big-endian: the low byte goes last and the value shifts right 8
            // bits per step, so 1 becomes seven zero bytes followed by 0x01.
            long timestampLong = timestamp;
            byte[] timestampBytes = new byte[8];
            for (int idx = timestampBytes.length - 1; idx >= 0; idx--) {
                timestampBytes[idx] = (byte) timestampLong;
                timestampLong >>>= 8;
            }
            for (int i = 0; i < 8 && i < timestampBytes.length; i++) {
                inputBytes[i + 8 - timestampBytes.length + currentOffset] = timestampBytes[i];
            }
        }

        byte[] signedBytes = hmacSign(hmacAlgorithm, sharedSecretBytes, inputBytes);
        // Dynamic truncation: the low four bits of the last HMAC byte give an offset from 0 to 15.
        // Four bytes from there form a big-endian value with the top bit cleared, which ranges
        // from 0 to 2^31-1.
        int offset = signedBytes[signedBytes.length - 1] & 15;

        int binaryCode = (signedBytes[offset + 3] & 255) | ((signedBytes[offset + 0] & 127) << 24) | ((signedBytes[offset + 1] & 255) << 16) | ((signedBytes[offset + 2] & 255) << 8);
        // With 6 digits, 123456789 % 10^6 gives 456789, and a shorter result is padded up to the
        // digit count below.
        int figure = binaryCode % DIGITS_POWER[totalDigits];
        SecureNumber secureFig = SecureNumber.fromInt(figure);
        if (secureFig.length() < totalDigits) {
            secureFig = secureFig.zeroFilled('0', totalDigits - secureFig.length());
        }
        return secureFig.getValue();
    }

    /**
     * Reads the question spec after 'q' as one format letter followed by a two-digit size. 'qn08'
     * means numeric with size 8, and the size must lie between 4 and 64. Every character of the
     * challenge is then checked against the format.
     */
    private static void validateChallenge(SecureBuffer algorithm, SecureBuffer challenge) throws RuntimeException, TokenException {
        // A null or empty challenge fails before the suite is even examined.
        if (challenge == null || challenge.length() == 0) {
            throw new RuntimeException("Invalid challenge");
        }
        SecureBuffer algorithmCopy = algorithm.toLowerCase();
        int indexOfQ = algorithmCopy.indexOf('q', 0);
        if (indexOfQ == -1) {
            return;
        }
        // These fixed offsets require the size to be exactly two characters placed right after the
        // format letter.
        int challengeTypeIndex = indexOfQ + 2;
        int challengeSize = new SecureNumber(algorithmCopy.substring(challengeTypeIndex, challengeTypeIndex + 2)).toInt();
        if (challengeSize < 4 || challengeSize > 64) {
            throw new RuntimeException("Invalid question length in OCRA suite");
        }
        switch (algorithmCopy.charAt(indexOfQ + 1)) {
            case 'n': {
                for (int i = 0; i < challenge.length(); i++) {
                    char numericChar = challenge.charAt(i);
                    if (numericChar < '0' || numericChar > '9') {
                        throw new RuntimeException("Invalid challenge format (numeric expected)");
                    }
                }
                break;
            }
            case 'h': {
                for(int i = 0; i < challenge.length(); i++) {
                    // The hex and alphanumeric checks lowercase each character first, so 'AbF3'
                    // passes the 'h' format.
                    char lowerCaseChar = Character.toLowerCase(challenge.charAt(i));
                    if (lowerCaseChar < '0' || lowerCaseChar > '9') {
                        if (lowerCaseChar < 'a' || lowerCaseChar > 'f') {
                            throw new RuntimeException("Invalid challenge format (hexadecimal expected)");
                        }
                    }
                }
                break;
            }
            case 'a': {
                for (int i = 0; i < challenge.length(); i++) {
                    char lowerCaseChar = Character.toLowerCase(challenge.charAt(i));
                    if (lowerCaseChar < '0' || lowerCaseChar > '9') {
                        if (lowerCaseChar < 'a' || lowerCaseChar > 'z') {
                            throw new RuntimeException("Invalid challenge format (alphanumeric expected)");
                        }
                    }
                }
                break;
            }
            default:
                throw new RuntimeException("Invalid question format in OCRA suite");
        }
    }

    // Packs the counter's decimal digits as BCD into eight bytes
    private static byte[] encodeCounter(ProtectedValue bigCounter) throws TokenException {
        // Fills 16 nibbles from the right, putting odd positions in the low nibble and even
        // positions in the high nibble. The counter 42 ends as a last byte of 0x42 with seven zero
        // bytes before it. Digits beyond the sixteenth are dropped.
        long counter = bigCounter.longValue();
        byte[] counterBytes = new byte[8];
        for (int i = counterBytes.length * 2 - 1; i >= 0; i--) {
            byte digit = (byte) (counter % 10);
            if (i % 2 == 0) {
                digit <<= 4;
            }
            // Adding acts like OR here, because each nibble is written once into a byte that
            // starts at zero.
            counterBytes[i / 2] = (byte) (counterBytes[i / 2] + digit);
            counter /= 10;
        }
        return counterBytes;
    }

    /**
     * Any failure, such as an unknown algorithm name or a key that SecretKeySpec rejects, is
     * rethrown as an unchecked RuntimeException that wraps the cause.
     */
    public static byte[] hmacSign(String algorithm, byte[] keyBytes, byte[] message) throws RuntimeException {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(keyBytes, "RAW"));
            return mac.doFinal(message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
