package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ChangeMobilePinResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class ChangeMobilePinResponseCreator
implements Parcelable.Creator {
    ChangeMobilePinResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ChangeMobilePinResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ChangeMobilePinResponse[size];
    }
}
