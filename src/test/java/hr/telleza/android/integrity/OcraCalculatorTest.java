package hr.telleza.android.integrity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * OCRA responses. Where the code follows RFC 6287 (alphanumeric challenge, counter below 10,
 * timestamp) the values are those of the RFC's reference algorithm; where it departs (numeric
 * challenge copied as characters, counter packed as BCD) they are the code's own.
 */
@RunWith(RobolectricTestRunner.class)
public class OcraCalculatorTest {
    /** RFC 6287 appendix C, key 3132...3930. */
    private static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    private static String ocra(String suite, String question, Long counter, Long time) throws Exception {
        return ocra(suite, question, counter, time, null, null);
    }

    private static String ocra(String suite, String question, Long counter, Long time, byte[] password,
                               String session) throws Exception {
        return OcraCalculator.generateOcra(SecureBuffer.fromString(suite), KEY,
                counter == null ? null : ProtectedValue.ofLong(counter), SecureBuffer.fromString(question),
                password, session, time, false).toString();
    }

    @Test
    public void followsRfc6287ForAlphanumericChallengeCounterAndTime() throws Exception {
        assertEquals("350308", ocra("OCRA-1:HOTP-SHA1-6:QA08", "CLI22220", null, null));
        assertEquals("835861", ocra("OCRA-1:HOTP-SHA1-6:C-QA08", "CLI22220", 5L, null));
        assertEquals("46621753", ocra("OCRA-1:HOTP-SHA1-8:QA08-T1M", "SIG10000", null, 0x132d0b6L));
    }

    @Test
    public void numericChallengeAndCounterAboveNineDepartFromRfc() throws Exception {
        // RFC 6287 gives 237653 (the challenge as a number); the code hashes its characters.
        assertEquals("713673", ocra("OCRA-1:HOTP-SHA1-6:QN08", "00000000", null, null));
        // RFC 6287 gives 283773 (counter 12 as 0x0C); the code hashes it as BCD 0x12.
        assertEquals("577957", ocra("OCRA-1:HOTP-SHA1-6:C-QA08", "CLI22220", 12L, null));
    }

    @Test
    public void passwordAndSessionInfoFillTheirSlots() throws Exception {
        // RFC 6287 layout: a PSHA1 password is the PIN's SHA-1 (20 bytes) and takes no session slot.
        byte[] pinHash = MessageDigest.getInstance("SHA-1").digest("1234".getBytes(StandardCharsets.US_ASCII));
        assertEquals("662521", ocra("OCRA-1:HOTP-SHA1-6:QA08-PSHA1", "CLI22220", null, null, pinHash, null));
        // Session info (its UTF-8 bytes) at the start of its 64-byte slot.
        assertEquals("798135", ocra("OCRA-1:HOTP-SHA1-6:QA08-S064", "CLI22220", null, null, null, "session-0001"));
    }

    @Test
    public void challengeDecodingFindsTheSaltAtEveryOffset() throws Exception {
        // Challenge 12345678 with check digit 5 needs a salt of residue 5 mod 30: 35 is one, 26 needs +9.
        byte[] key = new byte[16];
        Pair<SecureBuffer, byte[]> atZero = OcraCodec.decodeChallenge("123456785", new byte[]{0, 0, 0, 0, 0, 0, 0, 35}, key, (byte) 0);
        Pair<SecureBuffer, byte[]> atNine = OcraCodec.decodeChallenge("123456785", new byte[]{0, 0, 0, 0, 0, 0, 0, 26}, key, (byte) 0);
        assertEquals(8, atZero.getFirst().length());
        assertEquals(atZero.getFirst().toString(), atNine.getFirst().toString());
        assertArrayEquals(atZero.getSecond(), atNine.getSecond());
    }

    @Test
    public void challengeMustMatchTheSuiteFormat() {
        assertThrows(RuntimeException.class, () -> ocra("OCRA-1:HOTP-SHA1-6:QN08", "1234567A", null, null));
        assertThrows(RuntimeException.class, () -> ocra("OCRA-1:HOTP-SHA1-6:QH08", "0123456G", null, null));
        assertThrows(RuntimeException.class, () -> ocra("OCRA-1:HOTP-SHA1-6:QA08", "CLI-2222", null, null));
        assertThrows(RuntimeException.class, () -> ocra("OCRA-1:HOTP-SHA1-6:QA08", "", null, null));
        assertThrows(RuntimeException.class, () -> ocra("OCRA-1:HOTP-SHA1-6:QA99", "CLI22220", null, null));
    }
}
