/*
 * Holds a recovery code and exposes it as two eight-character halves, while parcelling and cloning
 * the whole string as one value.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class RecoverTokenResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new RecoverTokenResponseCreator();
    private String recoveryCode;

    public RecoverTokenResponse() {
    }

    public RecoverTokenResponse(Parcel parcel) {
        this.recoveryCode = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getRecoveryCodePrefix() {
        // Requires a non-null code of at least 8 characters; for the code "ABCDEFGH12345678" it
        // returns "ABCDEFGH".
        return this.recoveryCode.substring(0, 8);
    }

    public final void setRecoveryCode(String recoveryCode) {
        this.recoveryCode = recoveryCode;
    }

    public final String getRecoveryCodeSuffix() {
        // Requires at least 16 characters, or substring throws StringIndexOutOfBoundsException.
        // The same example gives "12345678", and characters after index 15 are never returned.
        return this.recoveryCode.substring(8, 16);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        RecoverTokenResponse recoverTokenResponse = new RecoverTokenResponse();
        recoverTokenResponse.recoveryCode = this.recoveryCode;
        return recoverTokenResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Fixed name only, so the recovery code stays out of toString output.
        return "RecoverTokenResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.recoveryCode);
    }
}
