package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ActivateTokenOnExistingMobileAppResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class ActivateTokenOnExistingMobileAppResponseCreator
implements Parcelable.Creator {
    ActivateTokenOnExistingMobileAppResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ActivateTokenOnExistingMobileAppResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivateTokenOnExistingMobileAppResponse[size];
    }
}
