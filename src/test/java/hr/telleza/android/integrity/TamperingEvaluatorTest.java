/*
 * Drives TamperingEvaluator with four probes that all report the same verdict, and checks group by
 * group what each configuration flag does with a detection. The detect helper merges the chosen
 * flags into one configuration. It passes two converters that tag the found set as primary or
 * mimic text, and it collects every callback notification in the notified list. Each test can
 * therefore read both the returned string and the sets that were reported. Mark changes only the
 * returned set, mimic switches the converter, and notify calls the callback; fail combined with
 * notify throws an Error after the callback.
 */
package hr.telleza.android.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hr.telleza.android.rasp_sdk.config.RaspConfig;
import hr.telleza.android.rasp_sdk.detection.callback.DetectedTamperingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * TamperingEvaluator's decisions per RaspConfig group, with probe sources that encode a fixed
 * verdict the way the real sources do (nextTimestamp = detected).
 */
public class TamperingEvaluatorTest {
    /**
     * Types in the same order as the rows of FLAGS, so one group index picks both a type and its
     * four flags.
     */
    private static final DetectedTamperingType[] TYPES = {DetectedTamperingType.DEBUGGING,
            DetectedTamperingType.EMULATOR, DetectedTamperingType.HOOK, DetectedTamperingType.ROOT};
    /** Per group in TYPES order: mimic, notify, mark, fail. */
    private static final RaspConfig[][] FLAGS = {
            {RaspConfig.DEBUGGING_MIMIC, RaspConfig.DEBUGGING_NOTIFY, RaspConfig.DEBUGGING_MARK, RaspConfig.DEBUGGING_FAIL},
            {RaspConfig.EMULATOR_MIMIC, RaspConfig.EMULATOR_NOTIFY, RaspConfig.EMULATOR_MARK, RaspConfig.EMULATOR_FAIL},
            {RaspConfig.HOOK_MIMIC, RaspConfig.HOOK_NOTIFY, RaspConfig.HOOK_MARK, RaspConfig.HOOK_FAIL},
            {RaspConfig.ROOT_MIMIC, RaspConfig.ROOT_NOTIFY, RaspConfig.ROOT_MARK, RaspConfig.ROOT_FAIL}};

    /**
     * Every set the evaluator passes to the notify callback. JUnit builds a new instance for each
     * test, so the list starts empty in each one, and the notify test clears it before every step.
     */
    private final List<Set<DetectedTamperingType>> notified = new ArrayList<>();

    private static IntegritySignal signal(boolean detected, long found, long clean) {
        // The source answers found when detected is true and clean otherwise; the probes take that
        // value as their verdict.
        return () -> detected ? found : clean;
    }

    /** All four probes report the given verdict. */
    private static TamperingEvaluator evaluator(boolean detected) {
        return new TamperingEvaluator(
                new DebuggingProbe(signal(detected, new ClockWindow310().nextTimestamp(), new ClockWindow310().nextTimestampAlt())),
                new EmulatorProbe(signal(detected, new ClockWindow289().nextTimestamp(), new ClockWindow289().nextTimestampAlt())),
                new RootProbe(signal(detected, new ClockWindow420().nextTimestamp(), new ClockWindow420().nextTimestampAlt())),
                new MaskedCheck(signal(detected, new ClockWindow320().nextTimestamp(), new ClockWindow320().nextTimestampAlt())));
    }

    private String detect(TamperingEvaluator evaluator, RaspConfig... flags) throws Exception {
        EnumSet<RaspConfig> config = EnumSet.noneOf(RaspConfig.class);
        Collections.addAll(config, flags);
        // combineFlags turns the chosen set into the form detect reads, and an empty set is
        // allowed. The two lambdas make the result show which converter ran and which types were
        // passed to it.
        return evaluator.detect(notified::add, new RaspConfigMerger().combineFlags(config),
                found -> "primary" + found, found -> "mimic" + found, new FailureTrigger(), null);
    }

    @Test
    public void eachGroupMarksOnlyItsOwnTypeAndOnlyWhenDetected() throws Exception {
        for (int group = 0; group < TYPES.length; group++) {
            assertEquals("primary[" + TYPES[group] + "]", detect(evaluator(true), FLAGS[group][2]));
            assertEquals("primary[]", detect(evaluator(false), FLAGS[group][2]));
        }
        // With no flags at all, even a detected verdict leaves the set empty and sends no
        // notification.
        assertEquals("primary[]", detect(evaluator(true)));
        assertTrue(notified.isEmpty());
    }

    @Test
    public void mimicBitSwitchesToTheMimicConverter() throws Exception {
        for (int group = 0; group < TYPES.length; group++) {
            assertEquals("mimic[" + TYPES[group] + "]", detect(evaluator(true), FLAGS[group][0]));
            assertEquals("primary[]", detect(evaluator(false), FLAGS[group][0]));
        }
        assertTrue(notified.isEmpty());
    }

    @Test
    public void notifyBitTellsTheCallbackAndFailBitThrowsAfterIt() throws Exception {
        for (int group = 0; group < TYPES.length; group++) {
            notified.clear();
            assertEquals("primary[" + TYPES[group] + "]", detect(evaluator(true), FLAGS[group][1]));
            assertEquals(Collections.singletonList(EnumSet.of(TYPES[group])), notified);

            notified.clear();
            final int g = group;
            // With notify and fail together the evaluator throws an Error, yet the next line shows
            // the callback had already received the single-type set.
            assertThrows(Error.class, () -> detect(evaluator(true), FLAGS[g][1], FLAGS[g][3]));
            assertEquals(Collections.singletonList(EnumSet.of(TYPES[group])), notified);

            notified.clear();
            // A clean verdict neither throws nor notifies, even with the fail flag set.
            assertEquals("primary[]", detect(evaluator(false), FLAGS[group][1], FLAGS[group][3]));
            assertTrue(notified.isEmpty());
        }
    }

    @Test
    public void aStackScanThatCannotRunReportsHooking() throws Exception {
        // The scan looks its frames up by names that are hidden values, empty here, so the lookup fails.
        TamperingEvaluator evaluator = new TamperingEvaluator(new DebuggingProbe(null), new EmulatorProbe(null),
                new RootProbe(null), new MaskedCheck(new StackTraceChecker()));
        // Only HOOK_MARK is set, so the stack check is the only source whose result can show; the
        // check being unable to run counts as a hook detection.
        assertEquals("primary[HOOK]", detect(evaluator, RaspConfig.HOOK_MARK));
    }
}
