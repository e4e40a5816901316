package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds GetAllAssignedTokensListResponse through its Parcel constructor. newArray returns a typed array of
 * nulls.
 */
final class GetAllAssignedTokensListResponseCreator
implements Parcelable.Creator {
    GetAllAssignedTokensListResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new GetAllAssignedTokensListResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GetAllAssignedTokensListResponse[size];
    }
}
