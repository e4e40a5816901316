package hr.telleza.android.integrity;

public enum KeyUsage2 {
    OTP("OTP"),
    CR("CR"),
    ENCRYPT("Encrypt"),
    INTEGRITY("Integrity"),
    VERIFY("Verify"),
    UNLOCK("Unlock"),
    DECRYPT("Decrypt"),
    KEY_WRAP("KeyWrap"),
    UNWRAP("Unwrap"),
    DERIVE("Derive"),
    GENERATE("Generate");

    private final String value;

    private KeyUsage2(String value) {
        this.value = value;
    }

    /**
     * Matches the label case-sensitively rather than the constant name, e.g. "KeyWrap" gives
     * KEY_WRAP. An unknown label throws IllegalArgumentException.
     */
    public static KeyUsage2 fromLabel(String label) {
        for (KeyUsage2 keyUsage : copyValues()) {
            if (keyUsage.value.equals(label)) {
                return keyUsage;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /**
     * Returns a new array on each call.
     */
    public static KeyUsage2[] copyValues() {
        return values().clone();
    }
}
