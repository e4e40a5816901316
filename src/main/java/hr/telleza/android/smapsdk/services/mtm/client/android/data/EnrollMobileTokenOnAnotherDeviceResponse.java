/*
 * Wraps a single enrollment token string for enrolling a mobile token on another device. It is
 * parcelled as one value and copied by clone into a fresh instance.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class EnrollMobileTokenOnAnotherDeviceResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new EnrollMobileTokenOnAnotherDeviceResponseCreator();
    private String enrollmentToken;

    public EnrollMobileTokenOnAnotherDeviceResponse() {
    }

    public EnrollMobileTokenOnAnotherDeviceResponse(Parcel parcel) {
        // Reads the one value writeToParcel writes; the cast requires it to be a String or null.
        this.enrollmentToken = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getEnrollmentToken() {
        return this.enrollmentToken;
    }

    public final void setEnrollmentToken(String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling super.clone, so the declared
        // CloneNotSupportedException is not thrown here.
        EnrollMobileTokenOnAnotherDeviceResponse enrollMobileTokenOnAnotherDeviceResponse = new EnrollMobileTokenOnAnotherDeviceResponse();
        enrollMobileTokenOnAnotherDeviceResponse.enrollmentToken = this.enrollmentToken;
        return enrollMobileTokenOnAnotherDeviceResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Returns the fixed class name, which keeps the token out of any log line that prints the
        // object.
        return "EnrollMobileTokenOnAnotherDeviceResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.enrollmentToken);
    }
}
