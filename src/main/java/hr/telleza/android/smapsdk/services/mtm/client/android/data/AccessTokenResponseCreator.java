package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AccessTokenResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class AccessTokenResponseCreator
implements Parcelable.Creator {
    AccessTokenResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new AccessTokenResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccessTokenResponse[size];
    }
}
