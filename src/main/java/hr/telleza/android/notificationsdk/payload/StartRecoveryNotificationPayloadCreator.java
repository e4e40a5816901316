/*
 * Parcelable.Creator that lets Android rebuild StartRecoveryNotificationPayload from a Parcel and
 * allocate typed arrays of it.
 */
package hr.telleza.android.notificationsdk.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds StartRecoveryNotificationPayload from the raw text its writeToParcel stored.
 */
final class StartRecoveryNotificationPayloadCreator
implements Parcelable.Creator<StartRecoveryNotificationPayload> {
    StartRecoveryNotificationPayloadCreator() {
    }

    @Override
    public final StartRecoveryNotificationPayload createFromParcel(Parcel parcel) {
        // The private Parcel constructor reads one string from the parcel and passes it to the
        // superclass. This package-private overload is the only way in.
        return new StartRecoveryNotificationPayload(parcel, (byte) 0);
    }

    @Override
    public final StartRecoveryNotificationPayload[] newArray(int size) {
        return new StartRecoveryNotificationPayload[size];
    }
}
