package hr.telleza.android.rasp_sdk.config;

/**
 * RASP reactions, one bit each, merged by RaspConfigMerger into the value TamperingEvaluator reads.
 * Each check owns one nibble (debugging 0x000F, emulator 0x00F0, hook 0x0F00, root 0xF000); within
 * it, 0x1 switches to the mimic computation, 0x2 notifies the tampering callback, 0x4 only marks
 * the type and 0x8 fails.
 */
public enum RaspConfig {
    DEBUGGING_MIMIC(0x0001),
    DEBUGGING_NOTIFY(0x0002),
    DEBUGGING_MARK(0x0004),
    DEBUGGING_FAIL(0x0008),
    EMULATOR_MIMIC(0x0010),
    EMULATOR_NOTIFY(0x0020),
    EMULATOR_MARK(0x0040),
    EMULATOR_FAIL(0x0080),
    HOOK_MIMIC(0x0100),
    HOOK_NOTIFY(0x0200),
    HOOK_MARK(0x0400),
    HOOK_FAIL(0x0800),
    ROOT_MIMIC(0x1000),
    ROOT_NOTIFY(0x2000),
    ROOT_MARK(0x4000),
    ROOT_FAIL(0x8000);

    public final int code;

    RaspConfig(int code) {
        this.code = code;
    }
}
