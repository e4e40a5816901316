/*
 * Carries one access token string as a ParcelableMessage; the Parcel constructor reads back
 * exactly the one value that writeToParcel writes, both through the BiometricAuthenticator
 * helpers.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class AccessTokenResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new AccessTokenResponseCreator();
    private String accessToken;

    public AccessTokenResponse() {
    }

    public AccessTokenResponse(Parcel parcel) {
        // The cast expects the value written by this class's writeToParcel; a value of any other
        // type there throws ClassCastException.
        this.accessToken = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Copies the field into a new instance instead of calling super.clone; strings are
        // immutable, so sharing the reference is enough.
        AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
        accessTokenResponse.accessToken = this.accessToken;
        return accessTokenResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Returns only the class name, so printing an instance never shows the token.
        return "AccessTokenResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.accessToken);
    }
}
