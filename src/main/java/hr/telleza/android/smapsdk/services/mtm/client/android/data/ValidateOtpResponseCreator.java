/*
 * Creates ValidateOtpResponse instances from a Parcel through the class's Parcel constructor, and
 * returns ValidateOtpResponse arrays of the requested size whose elements start as null.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

final class ValidateOtpResponseCreator
implements Parcelable.Creator {
    ValidateOtpResponseCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ValidateOtpResponse(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ValidateOtpResponse[size];
    }
}
