package hr.telleza.android.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet2;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static hr.telleza.android.integrity.TokenConstants.ErrorConstants.*;

/**
 * OcraHandler over slots written under the attribute names TokenExchange uses, RFC 4226 secret.
 */
@RunWith(RobolectricTestRunner.class)
public class OcraHandlerTest {
    private static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    private static AttributeSet2 slot(String name, ProtectedValue type, SecureBuffer mode, long counter, String suite) throws Exception {
        AttributeSet2 slot = new AttributeSet2();
        CipherKind plain = SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint;
        slot.putTyped(KEY_ID.getKey(), SecureBuffer.fromString(name).getValue(), plain);
        slot.putTyped(KEY_USAGE.getKey(), type, plain);
        slot.putTyped(ALGORITHM.getKey(), mode.getValue(), plain);
        slot.putTyped(SECRET.getKey(), new ProtectedValue(KEY), plain);
        slot.putTyped(TIME_INTERVAL.getKey(), ProtectedValue.ofLong(0), plain);
        slot.putTyped(COUNTER.getKey(), ProtectedValue.ofLong(counter), plain);
        slot.putTyped(LENGTH.getKey(), ProtectedValue.ofInt(6), plain);
        slot.putTyped(LOCKED.getKey(), ProtectedValue.ofBoolean(false), plain);
        slot.putTyped(REMAINING_ATTEMPTS.getKey(), ProtectedValue.ofInt(-1), plain);
        slot.putTyped(FORMAT.getKey(), SecureBuffer.fromString(suite).getValue(), plain);
        return slot;
    }

    private static OcraHandler handler(AttributeSet2... slots) {
        return new OcraHandler(new SlotTable(new AttributeSet2(), slots));
    }

    private static String hotp(long counter) throws Exception {
        return OtpCheckDigitCalculator.generateOtp(KEY, ProtectedValue.ofLong(counter), ProtectedValue.ofInt(6),
                ProtectedValue.ofBoolean(false), ProtectedValue.ofInt(-1)).toString();
    }

    @Test
    public void otpCountsEventsAndTakesTimeStepsOfDefaultSixtySeconds() throws Exception {
        OcraHandler events = handler(slot("OTP", TokenConstants.TypeCodes.TYPE_1,
                TokenConstants.PolicyConstants.EVENT_BASED, 0, ""));
        assertEquals("755224", events.derive(SecureBuffer.fromString("OTP")).toString());
        assertEquals("287082", events.derive(SecureBuffer.fromString("OTP")).toString());
        assertThrows(Exception.class, () -> events.derive(SecureBuffer.fromString("CR")));

        OcraHandler time = handler(slot("OTP", TokenConstants.TypeCodes.TYPE_1,
                TokenConstants.PolicyConstants.TIME_BASED, 0, ""));
        long step = System.currentTimeMillis() / 60000;
        String first = time.derive(SecureBuffer.fromString("OTP")).toString();
        String second = time.derive(SecureBuffer.fromString("OTP")).toString();
        if (step == System.currentTimeMillis() / 60000) {
            assertEquals(hotp(step), first);
            assertEquals(first, second);
        }
    }

    @Test
    public void challengeResponseAndMacFollowTheSuite() throws Exception {
        OcraHandler ocra = handler(
                slot("CR", TokenConstants.TypeCodes.TYPE_2, TokenConstants.PolicyConstants.EVENT_BASED, 5, "OCRA-1:HOTP-SHA1-6:C-QA08"),
                slot("TAC", TokenConstants.TypeCodes.TYPE_3, TokenConstants.PolicyConstants.EVENT_BASED, 0, "OCRA-1:HOTP-SHA1-6:QA08"));
        // A counter suite hashes the counter and moves it on.
        assertEquals("835861", ocra.combine(SecureBuffer.fromString("CLI22220"), SecureBuffer.fromString("CR")).toString());
        assertEquals("164424", ocra.combine(SecureBuffer.fromString("CLI22220"), SecureBuffer.fromString("CR")).toString());
        // MAC data are joined into the challenge; each part is held to the suite's length.
        assertEquals("350308", ocra.subtract(SecureBuffer.fromString("CLI22220"), SecureBuffer.fromString("TAC")).toString());
        assertEquals("350308", ocra.combineAll(new SecureBuffer[]{SecureBuffer.fromString("CLI2"),
                SecureBuffer.fromString("2220")}, SecureBuffer.fromString("TAC")).toString());
        assertThrows(RuntimeException.class, () -> ocra.subtract(SecureBuffer.fromString("CLI222200"), SecureBuffer.fromString("TAC")));
    }

    @Test
    public void resetStateReplacesTheSecretsOfTheCopy() throws Exception {
        OcraHandler mimic = handler(slot("OTP", TokenConstants.TypeCodes.TYPE_1,
                TokenConstants.PolicyConstants.EVENT_BASED, 0, ""));
        mimic.resetState();
        assertNotEquals("755224", mimic.derive(SecureBuffer.fromString("OTP")).toString());
    }
}
