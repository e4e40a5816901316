package hr.telleza.android.notificationsdk.payload;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells that recovery of a token was initiated. Same format as MACNotificationPayload: dot-separated
 * URL-safe Base64 parts, a header (part 0) with "v" (version), then a body (part 1), a JSON object.
 */
public class InitRecoveryNotificationPayload
extends NotificationPayload {
    public static final Parcelable.Creator<InitRecoveryNotificationPayload> CREATOR = new InitRecoveryNotificationPayloadCreator();

    private InitRecoveryNotificationPayload(Parcel parcel) {
        super(parcel.readString());
    }

    InitRecoveryNotificationPayload(Parcel parcel, byte unused) {
        this(parcel);
    }

    public InitRecoveryNotificationPayload(String rawData) {
        super(rawData);
    }

    @Override
    protected final void parse(String payload) {
        try {
            String[] parts = payload.split("[.]");
            new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), Charset.forName(charsetName)));
            JSONObject headerObject = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), Charset.forName(charsetName)));
            this.version = headerObject.getString("v");
            this.rawData = payload;
        }
        catch (JSONException exception) {
            // malformed payload leaves the fields unset
        }
    }
}
