package hr.telleza.android.integrity;

/**
 * Tracing hooks around parsing, cipher and exchange steps. They record nothing.
 */
public final class Trace {

    private Trace() {
    }

    public static void begin() {
    }

    public static void end() {
    }

    public static void start() {
    }

    public static void stop() {
    }

    public static void record() {
    }

    public static void flush() {
    }
}
