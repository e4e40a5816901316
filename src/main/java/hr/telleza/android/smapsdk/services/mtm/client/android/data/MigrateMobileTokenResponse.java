/*
 * Wraps one migration data string; it is parcelled as a single value through
 * BiometricAuthenticator and copied into a new instance by clone.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public final class MigrateMobileTokenResponse
implements ParcelableMessage {
    public static final Parcelable.Creator CREATOR = new MigrateMobileTokenResponseCreator();
    private String migrationData;

    public MigrateMobileTokenResponse() {
    }

    public MigrateMobileTokenResponse(Parcel parcel) {
        // Reads the value writeToParcel writes; anything other than a String or null at this
        // position fails the cast.
        this.migrationData = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    public final String getMigrationData() {
        return this.migrationData;
    }

    public final void setMigrationData(String migrationData) {
        this.migrationData = migrationData;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Creates a new instance rather than calling super.clone, so the declared
        // CloneNotSupportedException is not thrown here.
        MigrateMobileTokenResponse migrateMobileTokenResponse = new MigrateMobileTokenResponse();
        migrateMobileTokenResponse.migrationData = this.migrationData;
        return migrateMobileTokenResponse;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Fixed name only, so the migration data never appears in toString output.
        return "MigrateMobileTokenResponse";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.migrationData);
    }
}
