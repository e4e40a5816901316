package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds EnrollMobileTokenOnAnotherDeviceResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class EnrollMobileTokenOnAnotherDeviceResponseCreator
implements Parcelable.Creator {
    EnrollMobileTokenOnAnotherDeviceResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new EnrollMobileTokenOnAnotherDeviceResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EnrollMobileTokenOnAnotherDeviceResponse[size];
    }
}
