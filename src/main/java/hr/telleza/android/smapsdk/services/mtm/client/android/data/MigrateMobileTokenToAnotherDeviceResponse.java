/*
 * Wraps one migration token string for moving a mobile token to another device. The token is
 * parcelled as a single value through BiometricAuthenticator and copied into a fresh instance by
 * clone.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class MigrateMobileTokenToAnotherDeviceResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new MigrateMobileTokenToAnotherDeviceResponseCreator();
    private String migrationToken;

    public MigrateMobileTokenToAnotherDeviceResponse() {
    }

    public MigrateMobileTokenToAnotherDeviceResponse(Parcel parcel) {
        // Reads back the one value writeToParcel writes; a non-String value at this position
        // throws ClassCastException.
        this.migrationToken = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getMigrationToken() {
        return this.migrationToken;
    }

    public final void setMigrationToken(String migrationToken) {
        this.migrationToken = migrationToken;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Copies the single field into a new instance without super.clone, so this never throws
        // CloneNotSupportedException.
        MigrateMobileTokenToAnotherDeviceResponse migrateMobileTokenToAnotherDeviceResponse = new MigrateMobileTokenToAnotherDeviceResponse();
        migrateMobileTokenToAnotherDeviceResponse.migrationToken = this.migrationToken;
        return migrateMobileTokenToAnotherDeviceResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Returns the class name alone, keeping the migration token out of logs that print the
        // object.
        return "MigrateMobileTokenToAnotherDeviceResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.migrationToken);
    }
}
