/*
 * Turns a dot-separated payload of URL-safe Base64 JSON parts into fields: the header gives the
 * token serial number and version, and the body gives the MAC values, a content map and an
 * optional transaction id. Parsing runs inside the superclass constructor through parse. A Parcel
 * carries only the raw string, so unparcelling parses it again. Any decoding or lookup failure
 * leaves the constructor as IllegalArgumentException.
 */
package hr.telleza.android.notificationsdk.payload;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MACNotificationPayload
extends NotificationPayload {
    public static final Parcelable.Creator<MACNotificationPayload> CREATOR = new MACNotificationPayloadCreator();
    private HashMap content;
    private String[] macValues;
    private String tokenSN;
    private String transactionId;

    /**
     * Reads the raw payload string that NotificationPayload.writeToParcel wrote and hands it to
     * the superclass constructor, which runs parse on it again.
     */
    private MACNotificationPayload(Parcel parcel) {
        super(parcel.readString());
    }

    /**
     * The byte parameter is ignored; it only gives this package a constructor distinct from the
     * private one.
     */
    MACNotificationPayload(Parcel parcel, byte unused) {
        this(parcel);
    }

    public MACNotificationPayload(String rawData) {
        super(rawData);
    }

    @Override
    protected final void parse(String payload) {
        try {
            // dot-separated parts: URL-safe Base64 header first, then body
            String[] parts = payload.split("[.]");
            // Flag 8 is Base64.URL_SAFE. Fewer than two parts, invalid Base64, or a missing or
            // wrongly typed key throws out of the constructor.
            String body = new String(Base64.decode(parts[1], Base64.URL_SAFE), Charset.forName(charsetName));
            JSONObject bodyObject = new JSONObject(body);
            String header = new String(Base64.decode(parts[0], Base64.URL_SAFE), Charset.forName(charsetName));
            JSONObject headerObject = new JSONObject(header);
            // Key "m" must hold a JSON array, and its length fixes the size of macValues, so an
            // empty array gives a zero-length array rather than null.
            JSONArray macArray = bodyObject.getJSONArray("m");
            String[] macStrings = new String[macArray.length()];
            for (int i = 0; i < macArray.length(); ++i) {
                macStrings[i] = macArray.getString(i);
            }
            JSONObject contentObject = bodyObject.getJSONObject("c");
            HashMap contentMap = new HashMap();
            Iterator<String> keys = contentObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Values are kept as org.json returns them, so nested objects stay JSONObject
                    // or JSONArray and numbers keep their boxed type.
                    contentMap.put(key, contentObject.get(key));
                }
                catch (JSONException exception) {
                    // Caught by the outer handler, which throws it on.
                    throw new TokenException(-1);
                }
            }
            // Header keys "t" and "v" are both required; the body key "t" is separate and
            // optional.
            String tokenSN = headerObject.getString("t");
            String version = headerObject.getString("v");
            // Without a body "t", transactionId keeps its current value, which is null on a
            // freshly built object.
            if (bodyObject.has("t")) {
                this.transactionId = bodyObject.getString("t");
            }
            // Fields are assigned only after every lookup has succeeded.
            this.tokenSN = tokenSN;
            this.content = contentMap;
            this.macValues = macStrings;
            this.version = version;
            this.rawData = payload;
        }
        catch (TokenException exception) {
            // Failures from the content loop and from any lookup are both wrapped, so callers deal
            // with a single unchecked type.
            throw new IllegalArgumentException(exception);
        }
        catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public HashMap getContent() {
        // Returns the map itself, not a copy, so changes made by a caller show up in this payload.
        return this.content;
    }

    public String[] getMacValues() {
        return this.macValues;
    }

    public String getTokenSN() {
        return this.tokenSN;
    }

    public String getTransactionId() {
        return this.transactionId;
    }
}
