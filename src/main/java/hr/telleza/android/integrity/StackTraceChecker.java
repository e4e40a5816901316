package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;

import java.lang.reflect.Method;

/**
 * Signal that passes the stack frames of a thrown exception
 * to a {@link ResultEvaluator}.
 */
public final class StackTraceChecker implements IntegritySignal {

    private static final String stackTraceMethod =
            RandomValueFactory.create().V().ag().s()
                    .v().s().m().p().S().w().k()
                    .m().p().ag().b().toString();

    private static final String throwableClass =
            RandomValueFactory.create().J().m().aj()
                    .m().af().F().m().G().V().af()
                    .N().L().p().ag().f().s().al().ac()
                    .G().b().toString();

    private final ResultEvaluator scanner;

    /**
     * The classes are handed unchanged to the detector that scans the frames.
     */
    public StackTraceChecker(Class<?>... trustedClasses) {
        scanner = new StackTraceScanner(trustedClasses);
    }

    @Override
    public long currentTime() {
        ClockWindow320 clock = new ClockWindow320();
        // Throwing and catching here captures the frames of the current call path. Those frames
        // are the input to the scan.
        try {
            throw new Exception(RandomValueFactory.create().l()
                    .s().m().p().S().P().w().k()
                    .m().p().ag().toString());
        } catch (Exception probe) {
            long result;
            try {
                Class<?> clazz = Class.forName(throwableClass);
                Method method = clazz.getMethod(stackTraceMethod);
                // The frame array is read reflectively; any failure, including one inside compute,
                // gives the detected value, as a scan that finds hooking does.
                Object[] entries = (Object[]) method.invoke(probe);
                result = scanner.compute(entries, clock);
            } catch (Exception e) {
                result = clock.nextTimestamp();
            }
            return result;
        }
    }
}
