/*
 * Evaluates an array of frame objects and returns one of two clock values. compute first requires
 * each of the first four entries to match one of the probe classes. It then scans every entry for
 * a set of reference strings. Any miss in the first step, or any hit in the second, returns
 * nextTimestamp; only an array that passes both returns nextTimestampAlt. The getters are found by
 * reflection using method and class names built once at class load.
 */
package hr.telleza.android.integrity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StackTraceScanner implements ResultEvaluator {

    /**
     * Extra probe classes checked after the three built-in ones. Passing a class twice has no
     * effect, since the set keeps it once.
     */
    private final Set<Class<?>> extraProbes;

    public StackTraceScanner(Class<?>... classes) {
        this.extraProbes = new HashSet<>(Arrays.asList(classes));
    }

    /**
     * A reference string compared with each entry's value-getter result. It is built once, when
     * the class loads.
     */
    private static final String signatureFirst = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .p().ac().ai().af().m().G().ah().k().ac().al().ah().af().al().G().s().ag().k()
            .G().m().F().af().ac().l().af().n().ae().V().ac().s().ag().O().G().al().s().b().toString();

    private static final String signatureSecond = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .p().ac().ai().af().l().m().K().k().al().S().af().l().K().ao().l().s().k().m().s()
            .ag().af().e().v().b().toString() + "$2";

    private static final String signatureThird = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .al().G().aj().ac().S().ag().ah().b().toString();

    private static final String signatureFourth = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .ah().ag().af().k().ac().ao().aj().af().m().G().ah().k().ac().al().ah().af().L().f()
            .ac().l().ag().ah().af().M().f().ac().l().ag().ah().Y().k().al().ah().V().ag().b().toString();

    private static final String fingerprintFirst = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .ai().m().al().G().b().toString();

    private static final String fingerprintSecond = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .I().m().G().ah().F().ag().T().ac().ac().S().ag().ah().e().ag().s().I().ac().ah().b().toString();

    /**
     * Names the class whose methods supply valueGetter and secondGetter. Every entry must be an
     * instance of it, or invoke throws.
     */
    private static final String classNameLookup = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .J().m().aj().m().af().F().m().G().V().af().v().s().m().p().S().w().k().m().p().ag().N()
            .F().ag().ai().ag().G().s().b().toString();

    private static final String valueGetterName = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .V().ag().s().d().F().m().l().l().x().m().ai().ag().b().toString();

    private static final String secondGetterName = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .V().ag().s().e().ag().s().I().ac().ah().x().m().ai().ag().b().toString();

    private static final String primaryGetterName = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .V().ag().s().d().m().G().ac().G().al().p().m().F().x().m().ai().ag().b().toString();

    private static final String arrayGetterName = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .V().ag().s().c().ag().p().F().m().k().ag().ah().e().ag().s().I().ac().ah().l().b().toString();

    private static final String elementGetterName = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory.create()
            .V().ag().s().x().m().ai().ag().b().toString();

    @Override
    public final long compute(Object[] stackTrace, ClockWindow320 clock) throws Exception {

        // One entry matching signatureFirst is tolerated; a second one ends the scan.
        int foundSignatureFirstOccurrences = 0;

        // The built-in classes come first. Order matters here only because classes.get(0) is used
        // to look up primaryGetter.
        List<Class> classes = new ArrayList<>();
        classes.add(StackTraceChecker.class);
        classes.add(MaskedCheck.class);
        classes.add(TamperingEvaluator.class);
        classes.addAll(extraProbes);

        Method valueGetter = Class.forName(classNameLookup).getMethod(valueGetterName);
        Method secondGetter = Class.forName(classNameLookup).getMethod(secondGetterName);

        // With fewer than four entries this loop throws out of compute instead of returning a
        // value.
        for(int i=0; i<4; i++) {
            if(!matchesSignature(stackTrace[i], classes, valueGetter, secondGetter)) {
                return clock.nextTimestamp();
            }
        }

        // The scan also covers the first four entries and stops at the first hit. For example,
        // signatureFirst at indexes 5 and 9 returns at index 9.
        for(Object holder : stackTrace) {
            if (valueGetter.invoke(holder).toString().equals(signatureFirst)) {
                foundSignatureFirstOccurrences++;
                if (foundSignatureFirstOccurrences == 2)
                    return clock.nextTimestamp();
            }
            // signatureSecond and signatureFourth count as hits only when the second getter also
            // gives the paired string.
            if (valueGetter.invoke(holder).toString().equals(signatureSecond) &&
                    secondGetter.invoke(holder).toString().equals(signatureThird)) {
                return clock.nextTimestamp();
            }
            if (valueGetter.invoke(holder).toString().equals(signatureFourth) &&
                    secondGetter.invoke(holder).toString().equals(fingerprintFirst)) {
                return clock.nextTimestamp();
            }
            if (valueGetter.invoke(holder).toString().equals(signatureFourth) &&
                    secondGetter.invoke(holder).toString().equals(fingerprintSecond)) {
                return clock.nextTimestamp();
            }
        }

        // Reached only when all four leading entries matched and no entry produced a hit.
        return clock.nextTimestampAlt();
    }

    /**
     * Takes the first class in the list whose primary-getter value equals the entry's value
     * string. It then decides using only that class's array, returning true when any element's
     * string equals the entry's second value. primaryGetter is looked up on
     * classes.get(0).getClass(), which is java.lang.Class, so the same Method applies to every
     * entry. When no class's value matches, the result is false.
     */
    private boolean matchesSignature(Object holder, List<Class> classes, Method valueGetter, Method secondGetter) throws Exception {
        Method primaryGetter = classes.get(0).getClass().getMethod(primaryGetterName);
        for (Object marker : classes) {
            if (primaryGetter.invoke(marker).equals(valueGetter.invoke(holder).toString())) {
                Object expected = secondGetter.invoke(holder);
                Method arrayGetter = marker.getClass().getMethod(arrayGetterName);
                Method elementGetter = null;
                for (Object entry : (Object[])arrayGetter.invoke(marker)) {
                    // The element getter is looked up on the first element's class and reused for
                    // the rest, so all elements must share that method.
                    if(elementGetter == null)
                        elementGetter = entry.getClass().getMethod(elementGetterName);
                    if(elementGetter.invoke(entry).toString().equals(expected.toString()))
                        return true;
                }
                // A class whose value matched but whose array has no matching element ends the
                // search. Later classes are not tried.
                return false;
            }
        }
        return false;
    }
}
