package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MigrateMobileTokenToAnotherDeviceResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class MigrateMobileTokenToAnotherDeviceResponseCreator
implements Parcelable.Creator {
    MigrateMobileTokenToAnotherDeviceResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new MigrateMobileTokenToAnotherDeviceResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MigrateMobileTokenToAnotherDeviceResponse[size];
    }
}
