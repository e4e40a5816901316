/*
 * Holds a code string returned by a PIN change and exposes it as two eight-character halves, while
 * parcelling and cloning the whole code as one value.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class ChangeMobilePinResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new ChangeMobilePinResponseCreator();
    private String code;

    public ChangeMobilePinResponse() {
    }

    public ChangeMobilePinResponse(Parcel parcel) {
        this.code = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getCodePrefix() {
        // Needs a non-null code of at least 8 characters, or substring throws. For
        // "ABCDEFGH12345678" this returns "ABCDEFGH".
        return this.code.substring(0, 8);
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getCodeSuffix() {
        // Needs at least 16 characters. For "ABCDEFGH12345678" this returns "12345678", and
        // characters after the sixteenth are never exposed.
        return this.code.substring(8, 16);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        ChangeMobilePinResponse changeMobilePinResponse = new ChangeMobilePinResponse();
        changeMobilePinResponse.code = this.code;
        return changeMobilePinResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Fixed name only, so the code stays out of toString output.
        return "ChangeMobilePinResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.code);
    }
}
