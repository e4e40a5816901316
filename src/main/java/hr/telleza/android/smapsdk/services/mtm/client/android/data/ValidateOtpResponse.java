/*
 * Carries an OTP validation result as a boxed Boolean, so it can be true, false or null, and
 * parcels it as a single value.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class ValidateOtpResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new ValidateOtpResponseCreator();
    private Boolean valid;

    public ValidateOtpResponse() {
    }

    public ValidateOtpResponse(Parcel parcel) {
        // The cast requires a Boolean or null at this position in the parcel.
        this.valid = (Boolean)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final Boolean getValid() {
        // May return null; unboxing it directly in a condition then throws NullPointerException.
        return this.valid;
    }

    public final void setValid(Boolean valid) {
        this.valid = valid;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Copies the one field into a new instance without super.clone, so
        // CloneNotSupportedException is not thrown.
        ValidateOtpResponse validateOtpResponse = new ValidateOtpResponse();
        validateOtpResponse.valid = this.valid;
        return validateOtpResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "ValidateOtpResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.valid);
    }
}
