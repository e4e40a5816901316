package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MigrateMobileTokenResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class MigrateMobileTokenResponseCreator
implements Parcelable.Creator {
    MigrateMobileTokenResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new MigrateMobileTokenResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MigrateMobileTokenResponse[size];
    }
}
