/*
 * Parcelable.Creator that lets Android rebuild InitRecoveryNotificationPayload from a Parcel and
 * allocate typed arrays of it.
 */
package hr.telleza.android.notificationsdk.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds InitRecoveryNotificationPayload from the raw text its writeToParcel stored.
 */
final class InitRecoveryNotificationPayloadCreator
implements Parcelable.Creator<InitRecoveryNotificationPayload> {
    InitRecoveryNotificationPayloadCreator() {
    }

    @Override
    public final InitRecoveryNotificationPayload createFromParcel(Parcel parcel) {
        // The private Parcel constructor reads one string from the parcel and passes it to the
        // superclass. This package-private overload is the only way in.
        return new InitRecoveryNotificationPayload(parcel, (byte) 0);
    }

    @Override
    public final InitRecoveryNotificationPayload[] newArray(int size) {
        return new InitRecoveryNotificationPayload[size];
    }
}
