/*
 * Lists the ways a token key can be used and converts them to and from related types: a
 * ProtectedValue challenge constant for stored slots, and the KeyUsageType read from provisioning
 * data.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;

import static hr.telleza.android.integrity.TokenConstants.ChallengeConstants.CR_CHALLENGE;
import static hr.telleza.android.integrity.TokenConstants.ChallengeConstants.INTEGRITY_CHALLENGE;
import static hr.telleza.android.integrity.TokenConstants.ChallengeConstants.OTP_CHALLENGE;
import static hr.telleza.android.integrity.TokenConstants.ChallengeConstants.STATIC_PASSWORD;

public enum KeyUsage {

    UNLOCK(1),
    OTP(2),
    CHALLENGE_RESPONSE(3),
    INTEGRITY(4),
    PIN(6);

    /**
     * The int argument is discarded, so the constants carry no numeric code at run time.
     */
    KeyUsage(int i) {}

    /**
     * PIN has no case, so it falls to the default and throws a RuntimeException. A null argument
     * throws NullPointerException at the switch.
     */
    public static ProtectedValue toDataType(KeyUsage type) {
        switch (type) {
            case UNLOCK: return STATIC_PASSWORD;
            case OTP: return OTP_CHALLENGE;
            case CHALLENGE_RESPONSE: return CR_CHALLENGE;
            case INTEGRITY: return INTEGRITY_CHALLENGE;
            default: throw new RuntimeException("Unsupported KeyUsage");
        }
    }

    /**
     * Only four values are mapped, and no branch returns PIN; any other value reaching the default
     * throws.
     */
    public static KeyUsage fromKeyUsageType(KeyUsageType type) {
        switch (type) {
            case UNLOCK: return KeyUsage.UNLOCK;
            case OTP: return KeyUsage.OTP;
            case CR: return KeyUsage.CHALLENGE_RESPONSE;
            case INTEGRITY: return KeyUsage.INTEGRITY;
            default : {
                throw new RuntimeException("Unsupported key usage type!");
            }
        }
    }

    public static KeyUsage[] getAll() { return values().clone(); }
}
