/*
 * Parcelable.Creator that lets Android rebuild MACNotificationPayload from a Parcel and allocate
 * typed arrays of it.
 */
package hr.telleza.android.notificationsdk.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MACNotificationPayload from the raw text its writeToParcel stored.
 */
final class MACNotificationPayloadCreator
implements Parcelable.Creator<MACNotificationPayload> {
    MACNotificationPayloadCreator() {
    }

    @Override
    public final MACNotificationPayload createFromParcel(Parcel parcel) {
        // Uses the package-private (Parcel, byte) constructor, so the parcel must be positioned at
        // that payload's data.
        return new MACNotificationPayload(parcel, (byte) 0);
    }

    @Override
    public final MACNotificationPayload[] newArray(int size) {
        return new MACNotificationPayload[size];
    }
}
