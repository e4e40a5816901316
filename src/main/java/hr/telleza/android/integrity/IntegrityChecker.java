/*
 * Runs four independent checks (installed package names, a shell command, a static field value and
 * file paths) and folds them into one long value. Each check yields nextTimestamp() from a
 * ClockWindow420 on a hit and nextTimestampAlt() on a miss or on any exception. currentTime()
 * passes each result through clock.windowMask, ANDs the four masks and compares the AND with the
 * mask of nextTimestamp(). The checks share only the static SecureBuffer constants, each read
 * through toString() at the point of use, and the Context given to the constructor.
 */
package hr.telleza.android.integrity;

import android.content.Context;
import android.content.pm.PackageInfo;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Combines an installed package check, a command check, a static field check
 * and a file check into a single value.
 */
public final class IntegrityChecker implements IntegritySignal {

    /**
     * Run by commandCheck; only whether Runtime.exec succeeds matters, since the process output is
     * never read.
     */
    private static final SecureBuffer execCommand =
            RandomValueFactory.create().l().K().b();

    /**
     * Compared with equals against the value read in fieldValueCheck, so a hit needs that value to
     * be a String equal to this text.
     */
    private static final SecureBuffer expectedFieldValue =
            RandomValueFactory.create()
                    .s().ag().l().s().as().S().ag().ae().l().b();

    /**
     * Loaded with Class.forName in fieldValueCheck; if the class is absent the check lands in its
     * catch and reports a miss.
     */
    private static final SecureBuffer fieldHolderClass =
            RandomValueFactory.create()
                    .m().G().ah().k().ac().al().ah().af()
                    .ac().l().af().Y().K().al().F().ah().b();

    /**
     * Looked up with getField, which finds only public fields, inherited ones included.
     */
    private static final SecureBuffer fieldName =
            RandomValueFactory.create()
                    .w().ap().C().v().b();

    // Package identifiers
    private static final SecureBuffer suspiciousPackageA =
            RandomValueFactory.create()
                    .p().ac().ai().af().G().ac().l().I().K().j()
                    .ac().K().af().m().G().ah().k().ac()
                    .al().ah().af().l().K().b();

    /**
     * Each package constant is matched by exact, case-sensitive equality with an installed package
     * name; equal constants collapse into one HashSet entry.
     */
    private static final SecureBuffer suspiciousPackageB =
            RandomValueFactory.create()
                    .p().ac().ai().af().s().I().al().k().ah().f()
                    .m().k().s().ae().af().l().K().f().ag().k()
                    .K().l().ag().k().b();

    private static final SecureBuffer suspiciousPackageC =
            RandomValueFactory.create()
                    .ag().K().af().p().I().m().al().G().j()
                    .al().k().ag().af().l().K().f().ag().k()
                    .l().K().b();

    private static final SecureBuffer suspiciousPackageD =
            RandomValueFactory.create()
                    .p().ac().ai().af().S().ac().K().l().I()
                    .al().S().ah().K().s().s().m().af().l().K()
                    .f().ag().k().K().l().ag().k().b();

    private static final SecureBuffer suspiciousPackageE =
            RandomValueFactory.create()
                    .p().ac().ai().af().Q().m().p().I().l()
                    .f().ac().G().V().af().s().ag().ai().f()
                    .k().ac().ac().s().k().ag().ai().ac().aj()
                    .ag().J().ao().b();

    private static final SecureBuffer suspiciousPackageF =
            RandomValueFactory.create()
                    .p().ac().ai().af().k().m().ai().ah().k()
                    .ac().al().ah().af().m().f().f().R().K()
                    .m().k().m().G().s().al().G().ag().b();

    private static final SecureBuffer suspiciousPackageG =
            RandomValueFactory.create()
                    .p().ac().ai().af().V().ag().G().ae()
                    .ai().ac().s().al().ac().G().af().l().K()
                    .f().ag().k().K().l().ag().k().b();

    // File paths
    private static final SecureBuffer suspiciousFilePathA =
            RandomValueFactory.create()
                    .H().l().ae().l().s().ag().ai().H()
                    .m().f().f().H().v().K().f().ag().k()
                    .K().l().ag().k().af().m().f().S().b();

    /**
     * fileExistsCheck tests the paths in list order and stops at the first one that exists.
     */
    private static final SecureBuffer suspiciousFilePathB =
            RandomValueFactory.create()
                    .H().l().ae().l().s().ag().ai().H()
                    .m().f().f().H().v().K().f().ag().k()
                    .K().l().ag().k().H().v().K().f().ag()
                    .k().K().l().ag().k().af().m().f().S().b();

    private static final SecureBuffer suspiciousFilePathC =
            RandomValueFactory.create()
                    .H().l().ae().l().s().ag().ai().H()
                    .ag().s().p().H().al().G().al().s()
                    .af().ah().H().i().i().v().K().f().ag()
                    .k().v().ak().c().m().ag().ai().ac()
                    .G().b();

    private static final SecureBuffer suspiciousFilePathD =
            RandomValueFactory.create()
                    .H().ah().ag().aj().H().p().ac().ai()
                    .af().S().ac().K().l().I().al().S()
                    .ah().K().s().s().m().af().l().K().f()
                    .ag().k().K().l().ag().k().af().ah()
                    .m().ag().ai().ac().G().H().b();

    private static final SecureBuffer suspiciousFilePathE =
            RandomValueFactory.create()
                    .H().l().ae().l().s().ag().ai().H()
                    .L().ao().al().G().H().ah().m().ag()
                    .ai().ac().G().l().K().b();

    // Reflection targets
    private static final SecureBuffer packageFlags =
            RandomValueFactory.create().D().b();

    /**
     * The public no-argument getter named by packageListOwnerGetter is looked up on this class and
     * invoked on context to get the object that lists packages.
     */
    private static final SecureBuffer contextClass =
            RandomValueFactory.create()
                    .m().G().ah().k().ac().al().ah().af()
                    .p().ac().G().s().ag().G().s().af()
                    .d().ac().G().s().ag().L().s().b();

    private static final SecureBuffer packageListOwnerGetter =
            RandomValueFactory.create()
                    .V().ag().s().U().m().p().S()
                    .m().V().ag().e().m().G().m().V().ag().k().b();

    /**
     * The listing method is looked up on this class but invoked on the owner object, so the owner
     * must be an instance of it or invoke throws and the package check reports a miss.
     */
    private static final SecureBuffer packageListClass =
            RandomValueFactory.create()
                    .m().G().ah().k().ac().al().ah().af()
                    .p().ac().G().s().ag().G().s().af()
                    .f().ai().af().U().m().p().S().m()
                    .V().ag().e().m().G().m().V().ag()
                    .k().b();

    /**
     * Resolved as a method taking one int; its argument is Integer.valueOf of packageFlags' text,
     * so non-numeric text throws and is caught as a miss.
     */
    private static final SecureBuffer packageListMethod =
            RandomValueFactory.create()
                    .V().ag().s().O().G().l().s().m().F().F()
                    .ag().ah().U().m().p().S().m().V().ag()
                    .l().b();

    /**
     * Used only by the package check in currentTime(), as the receiver of the reflective getter call.
     */
    private final Context context;

    /**
     * A null context is not rejected here; the reflective invoke in currentTime() then throws and
     * the package check records a miss.
     */
    public IntegrityChecker(Context context) {
        this.context = context;
    }

    @Override
    public long currentTime() {
        // This one clock masks all four results and supplies the values for the final comparison.
        ClockWindow420 clock = new ClockWindow420();

        // Component A: Package presence heuristic
        int pkgResult;
        try {
            // A HashSet makes each installed-package lookup a single hash probe instead of seven
            // comparisons.
            Set<String> suspicious = new HashSet<>();
            suspicious.add(suspiciousPackageA.toString());
            suspicious.add(suspiciousPackageB.toString());
            suspicious.add(suspiciousPackageC.toString());
            suspicious.add(suspiciousPackageD.toString());
            suspicious.add(suspiciousPackageE.toString());
            suspicious.add(suspiciousPackageF.toString());
            suspicious.add(suspiciousPackageG.toString());

            Class<?> ctxClass = Class.forName(contextClass.toString());
            Method getOwnerMethod = ctxClass.getMethod(packageListOwnerGetter.toString());
            // Any reflective failure from here on, such as a missing class or method, a denied
            // call or an exception inside the target, is caught below as a miss.
            Object owner = getOwnerMethod.invoke(context);

            Class<?> plClass = Class.forName(packageListClass.toString());
            Method getPackagesMethod = plClass.getMethod(
                    packageListMethod.toString(), Integer.TYPE);

            ClockWindow420 clock2 = new ClockWindow420();
            // The cast is unchecked; a non-List result fails here and a non-PackageInfo element
            // fails in the loop, and both end in the catch.
            List<PackageInfo> pkgs = (List<PackageInfo>)
                    getPackagesMethod.invoke(owner, Integer.valueOf(packageFlags.toString()));

            boolean found = false;
            // The loop stops at the first installed package that is in the set, so one match is
            // enough.
            for (PackageInfo pkg : pkgs) {
                if (suspicious.contains(pkg.packageName)) {
                    found = true;
                    break;
                }
            }
            // The hit or miss value comes from clock2 but is masked with the shared clock, like
            // the other three results.
            long tmp = found ? clock2.nextTimestamp() : clock2.nextTimestampAlt();
            pkgResult = clock.windowMask(tmp);
        } catch (Exception e) {
            // An exception is treated as no package found, not as a hit.
            pkgResult = clock.windowMask(clock.nextTimestampAlt());
        }

        // Component B: Command availability check
        int commandResult = clock.windowMask(commandCheck());

        // Component C: Field value inspection
        int fieldResult = clock.windowMask(fieldValueCheck());

        // Component D: Filesystem presence check
        int fsResult = clock.windowMask(fileExistsCheck());

        // Combined evaluation
        int aggregate = pkgResult & commandResult & fieldResult & fsResult;
        // With aggregate built by AND, this returns nextTimestamp() only when the AND of the four
        // masks equals the mask of nextTimestamp(); any other combination returns
        // nextTimestampAlt().
        return clock.windowMask(clock.nextTimestamp()) == aggregate
                ? clock.nextTimestamp()
                : clock.nextTimestampAlt();
    }

    private static long commandCheck() {
        ClockWindow420 clock = new ClockWindow420();
        Process process = null;
        try {
            try {
                // Starting the process counts as a hit, whatever its exit code; an IOException or
                // SecurityException from exec counts as a miss.
                process = Runtime.getRuntime().exec(execCommand.toString());
                return clock.nextTimestamp();
            } catch (Exception e) {
                return clock.nextTimestampAlt();
            }
        } finally {
            // The finally block still runs after either return above, so a started process is
            // always destroyed and never left running.
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static long fieldValueCheck() {
        ClockWindow420 clock = new ClockWindow420();
        try {
            Class<?> target = Class.forName(fieldHolderClass.toString());
            Field fieldInfo = target.getField(fieldName.toString());
            // get(null) works only for a static field; an instance field throws, and a null value
            // throws on equals, so both end as a miss.
            Object value = fieldInfo.get(null);
            return value.equals(expectedFieldValue.toString())
                    ? clock.nextTimestamp()
                    : clock.nextTimestampAlt();
        } catch (Exception e) {
            return clock.nextTimestampAlt();
        }
    }

    private static long fileExistsCheck() {
        ClockWindow420 clock = new ClockWindow420();
        List<SecureBuffer> paths = Arrays.asList(
                suspiciousFilePathA, suspiciousFilePathB,
                suspiciousFilePathC, suspiciousFilePathD,
                suspiciousFilePathE);

        // With no existing path the loop ends and the method reports a miss.
        for (SecureBuffer secBuf : paths) {
            if (new File(secBuf.toString()).exists()) {
                return clock.nextTimestamp();
            }
        }
        return clock.nextTimestampAlt();
    }
}
