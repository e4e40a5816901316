/*
 * Immutable value object: every field is final and written once by the constructor, which stores
 * the limits and flags exactly as given, with no range or ordering check.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

/**
 * The app's PIN policy, as TokenFacade.isPinStrong checks it: length limits and whether
 * ascending (123), descending (321) or all-equal (1111) PINs are allowed.
 */
public final class PinConfiguration {

    private final int minPinLength;
    private final int maxPinLength;
    /**
     * Each flag records permission: true means PINs of that pattern are accepted and false means
     * they are refused, as the constructor's ...Allowed parameter names show.
     */
    private final boolean ascending;
    private final boolean descending;
    private final boolean equal;

    public PinConfiguration(final int minPinLength, final int maxPinLength, final boolean ascendingAllowed,
                            final boolean descendingAllowed, final boolean equalAllowed) {
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
        this.ascending = ascendingAllowed;
        this.descending = descendingAllowed;
        this.equal = equalAllowed;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public boolean ascendingAllowed() {
        return ascending;
    }

    public boolean descendingAllowed() {
        return descending;
    }

    public boolean equalAllowed() {
        return equal;
    }
}
