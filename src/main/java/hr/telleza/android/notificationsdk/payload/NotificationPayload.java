/*
 * Base for notification payloads: it keeps the raw string and a version, leaves decoding to parse,
 * and parcels only the raw string.
 */
package hr.telleza.android.notificationsdk.payload;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;

public abstract class NotificationPayload
implements Parcelable {
    protected static final String charsetName = RandomValueFactory.create().ak().w().at().as().am().b().toString();
    protected String rawData;
    protected String version;

    public NotificationPayload(String rawData) {
        // The subclass parse runs before the subclass's own field initializers, so a subclass
        // field given an initializer would overwrite what parse assigned.
        this.parse(rawData);
    }

    protected abstract void parse(String payload);

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.rawData);
    }
}
