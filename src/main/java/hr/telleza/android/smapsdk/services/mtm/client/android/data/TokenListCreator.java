/*
 * Builds TokenList objects from a Parcel through the TokenList Parcel constructor and supplies
 * TokenList arrays of the requested size.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

final class TokenListCreator
implements Parcelable.Creator {
    TokenListCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new TokenList(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        // The new array's elements all start as null.
        return new TokenList[size];
    }
}
