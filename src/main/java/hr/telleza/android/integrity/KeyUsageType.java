/*
 * Maps the KeyUsage text of a policy to enum constants by exact, case-sensitive label.
 */
package hr.telleza.android.integrity;

public enum KeyUsageType {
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

    private KeyUsageType(String value) {
        this.value = value;
    }

    /**
     * Scans the labels one by one. 'Encrypt' gives ENCRYPT, while 'encrypt', an unknown label or
     * null throws IllegalArgumentException.
     */
    public static KeyUsageType fromLabel(String label) {
        for (KeyUsageType keyUsage : copyValues()) {
            if (keyUsage.value.equals(label)) {
                return keyUsage;
            }
        }
        throw new IllegalArgumentException(label);
    }

    public static KeyUsageType[] copyValues() {
        return values().clone();
    }
}
