/*
 * Maps PIN usage mode labels such as 'Prepend' to constants. The labels are mixed case while the
 * constant names are upper case.
 */
package hr.telleza.android.integrity;

public enum PinUsageMode {
    LOCAL("Local"),
    PREPEND("Prepend"),
    APPEND("Append"),
    ALGORITHMIC("Algorithmic");

    private final String label;

    private PinUsageMode(String label) {
        this.label = label;
    }

    /**
     * Takes the constant name, so 'LOCAL' works while 'Local' throws IllegalArgumentException.
     */
    public static PinUsageMode fromName(String name) {
        return Enum.valueOf(PinUsageMode.class, name);
    }

    public static PinUsageMode fromLabel(String label) {
        for (PinUsageMode mode : values()) {
            if (mode.label.equals(label)) {
                return mode;
            }
        }
        throw new IllegalArgumentException(label);
    }

    public final String getLabel() {
        return label;
    }
}
