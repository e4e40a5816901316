package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ActivateTokenOnNewMobileAppResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class ActivateTokenOnNewMobileAppResponseCreator
implements Parcelable.Creator {
    ActivateTokenOnNewMobileAppResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ActivateTokenOnNewMobileAppResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivateTokenOnNewMobileAppResponse[size];
    }
}
