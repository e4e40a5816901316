/*
 * Drives TokenFacade's static state: initialize with the application, the RASP configuration, the
 * token event callback and the private operationRunner field, which is set by reflection. Because
 * that state outlives a test, the @After method resets all of it so later tests in the same JVM
 * start from a plain facade. One test checks that initialize accepts only the Application itself
 * and that loadToken is then refused with the code the test expects. The other builds a facade
 * through its private constructor with two fixed-output calculators and checks that a reported
 * root with ROOT_MIMIC makes calculateOTP take the secondary calculator, while both callbacks wait
 * until the main looper runs.
 */
package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import hr.telleza.android.integrity.ClockWindow289;
import hr.telleza.android.integrity.ClockWindow310;
import hr.telleza.android.integrity.ClockWindow320;
import hr.telleza.android.integrity.ClockWindow420;
import hr.telleza.android.integrity.DebuggingProbe;
import hr.telleza.android.integrity.EmulatorProbe;
import hr.telleza.android.integrity.MaskedCheck;
import hr.telleza.android.integrity.RootProbe;
import hr.telleza.android.integrity.TamperingEvaluator;
import hr.telleza.android.integrity.TokenCalculator;
import hr.telleza.android.rasp_sdk.config.RaspConfig;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TokenFacade's start, RASP set-up and licence gate. */
@RunWith(RobolectricTestRunner.class)
public class TokenFacadeRaspTest {

    /** The facade's state is static: leave no flags, callbacks or probes to later tests. */
    @After
    public void resetRasp() {
        // @After runs after every test, even a failed one, so these resets happen whatever the
        // test left behind.
        TokenFacade.initializeRasp(null);
        TokenFacade.registerTokenEventCallback(null);
        TokenFacade.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initializeTakesOnlyTheApplicationAndLoadingStopsAtTheLicence() {
        // A null context fails with NullPointerException, and a ContextWrapper around the
        // application fails with IllegalArgumentException: only the Application object itself is
        // accepted.
        assertThrows(NullPointerException.class, () -> TokenFacade.initialize(null));
        assertThrows(IllegalArgumentException.class,
                () -> TokenFacade.initialize(new ContextWrapper(RuntimeEnvironment.getApplication())));
        // The valid initialize comes after the refused ones, so loadToken below runs on an
        // initialized facade and the test sees the licence refusal rather than a start-up failure.
        TokenFacade.initialize(RuntimeEnvironment.getApplication());
        TokenException refused = assertThrows(TokenException.class,
                () -> TokenFacade.loadToken("token", CharArrayExt.valueOf(""), CharArrayExt.valueOf("1234")));
        assertEquals(-134, refused.getCode());
    }

    /** Computes a fixed value per wrapper, so the test sees which path detect chose. */
    private static TokenCalculator calculator(String value) {
        // Only calculateOtp returns a value; it ignores tokenId, so the result alone shows which
        // wrapper produced it.
        return new TokenCalculator() {
            public SecureBuffer calculateOtp(SecureBuffer tokenId) {
                return SecureBuffer.fromString(value);
            }

            public SecureBuffer calculateCr(SecureBuffer challenge, SecureBuffer tokenId) {
                return null;
            }

            public SecureBuffer calculateMds(SecureBuffer[] macData, SecureBuffer tokenId) {
                return null;
            }

            // The same serial appears at the start of the expected event string.
            public String getTokenId() {
                return "TK0000042";
            }

            public SecureBuffer calculateMac(SecureBuffer macData, SecureBuffer tokenId) {
                return null;
            }

            public void resetState() {
            }
        };
    }

    @Test
    public void raspFlagsSelectTheMimicPathAndCallbacksArriveOnTheMainLooper() throws Exception {
        TokenFacade.initialize(RuntimeEnvironment.getApplication());
        // Root is reported, the other probes are clean.
        Field runner = TokenFacade.class.getDeclaredField("operationRunner");
        runner.setAccessible(true);
        // Installed after the initialize call, this evaluator is the one in place when
        // calculateOTP runs.
        runner.set(null, new TamperingEvaluator(
                new DebuggingProbe(() -> new ClockWindow310().nextTimestampAlt()),
                new EmulatorProbe(() -> new ClockWindow289().nextTimestampAlt()),
                new RootProbe(() -> new ClockWindow420().nextTimestamp()),
                new MaskedCheck(() -> new ClockWindow320().nextTimestampAlt())));
        List<Set<DetectedTamperingType>> tampering = new ArrayList<>();
        List<String> events = new ArrayList<>();
        // ROOT_MIMIC is in the first set and ROOT_NOTIFY with DEBUGGING_FAIL in the second; since
        // only root is reported, the debugging rule has nothing to act on.
        TokenFacade.initializeRasp(tampering::add, EnumSet.of(RaspConfig.ROOT_MIMIC),
                EnumSet.of(RaspConfig.ROOT_NOTIFY, RaspConfig.DEBUGGING_FAIL));
        TokenFacade.registerTokenEventCallback((sn, event, found) -> events.add(sn + " " + event + " " + found));

        Constructor<TokenFacade> constructor = TokenFacade.class.getDeclaredConstructor(String.class, SlotTable.class);
        constructor.setAccessible(true);
        // The private constructor takes a token name and a SlotTable, here one built from an empty
        // AttributeSet.
        TokenFacade facade = constructor.newInstance("token", new SlotTable(new AttributeSet()));
        facade.primaryCalculator = calculator("111111");
        facade.secondaryCalculator = calculator("222222");

        // "222222" rather than "111111": with root detected and ROOT_MIMIC set, the OTP comes from
        // secondaryCalculator instead of primaryCalculator.
        assertEquals("222222", facade.calculateOTP(CharArrayExt.valueOf("OTP")).toString());
        // Both lists are still empty right after the call, so neither callback runs on the calling
        // thread.
        assertTrue(tampering.isEmpty() && events.isEmpty());
        // idle() runs the tasks already queued on the main looper, which delivers the tampering
        // set and the event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(EnumSet.of(DetectedTamperingType.ROOT)), tampering);
        // The callback builds sn + " " + event + " " + found, so the found set prints through its
        // toString as "[ROOT]".
        assertEquals(Collections.singletonList("TK0000042 CALCULATE_OTP [ROOT]"), events);
    }
}
