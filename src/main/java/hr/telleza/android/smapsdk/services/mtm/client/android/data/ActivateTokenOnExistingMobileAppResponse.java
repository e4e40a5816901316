/*
 * Holds the four strings returned when a token is activated on an existing mobile app: user id,
 * activation code, mobile app id and an OTP. writeToParcel and the Parcel constructor use one
 * fixed field order, and clone copies all four fields into a new instance. Only the activation
 * code has a getter.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class ActivateTokenOnExistingMobileAppResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new ActivateTokenOnExistingMobileAppResponseCreator();
    private String activationCode;
    private String mobileAppId;
    private String otp;
    private String userId;

    public ActivateTokenOnExistingMobileAppResponse() {
    }

    public ActivateTokenOnExistingMobileAppResponse(Parcel parcel) {
        // Reads in the order writeToParcel writes: userId, activationCode, mobileAppId, otp.
        // Reordering either side shifts every later value into the wrong field.
        this.userId = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.activationCode = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.mobileAppId = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.otp = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getActivationCode() {
        return this.activationCode;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public final void setMobileAppId(String mobileAppId) {
        this.mobileAppId = mobileAppId;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Copies the references field by field without super.clone, so this method does not throw
        // CloneNotSupportedException despite the declaration.
        ActivateTokenOnExistingMobileAppResponse activateTokenOnExistingMobileAppResponse = new ActivateTokenOnExistingMobileAppResponse();
        activateTokenOnExistingMobileAppResponse.userId = this.userId;
        activateTokenOnExistingMobileAppResponse.activationCode = this.activationCode;
        activateTokenOnExistingMobileAppResponse.mobileAppId = this.mobileAppId;
        activateTokenOnExistingMobileAppResponse.otp = this.otp;
        return activateTokenOnExistingMobileAppResponse;
    }

    public final void setOtp(String otp) {
        this.otp = otp;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Returns a fixed name, so printing an instance exposes none of the codes.
        return "ActivateTokenOnExistingMobileAppResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the contract the Parcel constructor depends on; a new field must
        // be appended at the same position on both sides.
        BiometricAuthenticator.writeParcelValue(parcel, this.userId);
        BiometricAuthenticator.writeParcelValue(parcel, this.activationCode);
        BiometricAuthenticator.writeParcelValue(parcel, this.mobileAppId);
        BiometricAuthenticator.writeParcelValue(parcel, this.otp);
    }
}
