/*
 * Maps PIN encoding labels from policy XML to constants. Each label equals its constant's name
 * except BASE_64, whose label is BASE64.
 */
package hr.telleza.android.integrity;

public enum PinEncoding {
    DECIMAL("DECIMAL"),
    HEXADECIMAL("HEXADECIMAL"),
    ALPHANUMERIC("ALPHANUMERIC"),
    BASE_64("BASE64"),
    BINARY("BINARY");

    private final String label;

    private PinEncoding(String label) {
        this.label = label;
    }

    /**
     * Looks up by constant name, so 'BASE_64' works here while 'BASE64' needs fromLabel.
     */
    public static PinEncoding fromName(String name) {
        return Enum.valueOf(PinEncoding.class, name);
    }

    public static PinEncoding fromLabel(String label) {
        for (PinEncoding encoding : values().clone()) {
            if (encoding.label.equals(label)) {
                return encoding;
            }
        }
        throw new IllegalArgumentException(label);
    }

    public final String getLabel() {
        return label;
    }
}
