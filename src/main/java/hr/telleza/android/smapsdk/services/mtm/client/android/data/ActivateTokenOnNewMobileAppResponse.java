/*
 * Holds the five strings returned when a token is activated on a new mobile app: user id,
 * activation code, mobile app id, OTP and token serial number. The fields are parcelled in one
 * fixed order that the Parcel constructor reads back, and clone copies all five. Getters exist
 * only for the activation code and the OTP.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class ActivateTokenOnNewMobileAppResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new ActivateTokenOnNewMobileAppResponseCreator();
    private String activationCode;
    private String mobileAppId;
    private String otp;
    private String tokenSN;
    private String userId;

    public ActivateTokenOnNewMobileAppResponse() {
    }

    public ActivateTokenOnNewMobileAppResponse(Parcel parcel) {
        // Must match the writeToParcel order exactly: userId, activationCode, mobileAppId, otp,
        // tokenSN. A new field has to be appended at the same position on both sides.
        this.userId = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.activationCode = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.mobileAppId = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.otp = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.tokenSN = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getActivationCode() {
        return this.activationCode;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getOtp() {
        return this.otp;
    }

    public final void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public final void setMobileAppId(String mobileAppId) {
        this.mobileAppId = mobileAppId;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Field-by-field copy into a new instance; String values are immutable, so the copy stays
        // independent of this object.
        ActivateTokenOnNewMobileAppResponse activateTokenOnNewMobileAppResponse = new ActivateTokenOnNewMobileAppResponse();
        activateTokenOnNewMobileAppResponse.userId = this.userId;
        activateTokenOnNewMobileAppResponse.activationCode = this.activationCode;
        activateTokenOnNewMobileAppResponse.mobileAppId = this.mobileAppId;
        activateTokenOnNewMobileAppResponse.otp = this.otp;
        activateTokenOnNewMobileAppResponse.tokenSN = this.tokenSN;
        return activateTokenOnNewMobileAppResponse;
    }

    public final void setOtp(String otp) {
        this.otp = otp;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final void setTokenSN(String tokenSN) {
        this.tokenSN = tokenSN;
    }

    @Override
    public final String toString() {
        // Returns a fixed name, so the OTP and codes never appear through toString.
        return "ActivateTokenOnNewMobileAppResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each value goes through BiometricAuthenticator.writeParcelValue, matching the
        // readParcelValue calls in the Parcel constructor one for one.
        BiometricAuthenticator.writeParcelValue(parcel, this.userId);
        BiometricAuthenticator.writeParcelValue(parcel, this.activationCode);
        BiometricAuthenticator.writeParcelValue(parcel, this.mobileAppId);
        BiometricAuthenticator.writeParcelValue(parcel, this.otp);
        BiometricAuthenticator.writeParcelValue(parcel, this.tokenSN);
    }
}
