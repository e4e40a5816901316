package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds RecoverTokenResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class RecoverTokenResponseCreator
implements Parcelable.Creator {
    RecoverTokenResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new RecoverTokenResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RecoverTokenResponse[size];
    }
}
