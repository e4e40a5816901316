/*
 * Checks a PIN in two stages: a length outside the configuration's bounds throws, while an
 * ascending, descending or all-equal pattern that the configuration disallows makes isValid return
 * false.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.PinConfiguration;

/**
 * Pin policy validator
 *
 * Validates a pin against the length limits of a PinConfiguration and whether it may be
 * ascending (123), descending (321) or all equal (1111).
 */
public class PinPolicyValidator {

    /**
     * Compares neighbouring char codes, so "123" is ascending but "890" is not, because '0' is not
     * '9' + 1. A PIN of one character, or none, counts as ascending.
     */
    private static boolean isAscending(char[] pin) {
        boolean toret = true;
        for (int i = 0; i < pin.length - 1; i++) {
            if (pin[i] != (pin[i + 1] - 1)) {
                toret = false;
            }
        }
        return toret;
    }

    private static boolean isDescending(char[] pin) {
        boolean toret = true;
        for (int i = 0; i < pin.length - 1; i++) {
            if (pin[i] != (pin[i + 1] + 1)) {
                toret = false;
            }
        }
        return toret;
    }

    /**
     * Like the two checks above, a PIN of length 0 or 1 passes trivially.
     */
    private static boolean isAllEqual(char[] pin) {
        boolean toret = true;
        for (int i = 0; i < pin.length - 1; i++) {
            if (pin[i] != pin[i + 1]) {
                toret = false;
            }
        }
        return toret;
    }

    public boolean isValid(char[] pin, PinConfiguration conf) {
        if (pin == null) {
            throw new NullPointerException("pin cannot be null");
        }
        // Length violations throw rather than return false, so callers must handle both outcomes.
        if (pin.length < conf.getMinPinLength()) {
            throw new IllegalArgumentException("pin length too short");
        }
        if (pin.length > conf.getMaxPinLength()) {
            throw new IllegalArgumentException("pin length too long");
        }
        boolean toret = true;
        final boolean allowAsc = conf.ascendingAllowed();
        final boolean allowDesc = conf.descendingAllowed();
        final boolean allowEqual = conf.equalAllowed();
        // Each disallowed pattern can only clear the result. A one-digit PIN matches all three
        // patterns, so it is rejected whenever any of them is disallowed.
        if (allowAsc == false) {
            toret = !isAscending(pin);
        }
        if (allowDesc == false) {
            toret = toret && !isDescending(pin);
        }
        if (allowEqual == false) {
            toret = toret && !isAllEqual(pin);
        }
        return toret;
    }
}
