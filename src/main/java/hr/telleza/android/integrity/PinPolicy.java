package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class PinPolicy implements XmlElement {

    private PinUsageMode usageMode;
    private Long maxFailedAttempts;
    private Long minLength;
    private Long maxLength;
    private PinEncoding encoding;
    private String pinKeyId;

    public PinPolicy() {
        new HashMap<>();
    }

    /**
     * All values come from attributes of the element itself. A missing or invalid attribute throws
     * and is swallowed, so fields set earlier in the order below keep their values and later ones
     * stay null.
     */
    public final PinPolicy parsePinPolicy(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                String elementName = parser.getName();

                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (elementName.equals(parser.getName())) {
                            pinKeyId = parser.getAttributeValue(null, "PINKeyId");
                            // Expects constant names such as "LOCAL", not labels like "Local".
                            usageMode = PinUsageMode.fromName(parser.getAttributeValue(null, "PINUsageMode"));
                            // Long.parseLong rejects null, so a missing attribute stops the parse
                            // here.
                            maxFailedAttempts = Long.parseLong(parser.getAttributeValue(null, "MaxFailedAttempts"));
                            minLength = Long.parseLong(parser.getAttributeValue(null, "MinLength"));
                            maxLength = Long.parseLong(parser.getAttributeValue(null, "MaxLength"));
                            // "BASE64" fails here because the constant is BASE_64.
                            encoding = PinEncoding.fromName(parser.getAttributeValue(null, "PINEncoding"));
                        }
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e2) {
                e2.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable ignored) {
            // Any other failure leaves the element partially parsed
        }
        return this;
    }

    public final String getPinKeyId() {
        return pinKeyId;
    }

    @Override
    public final XmlSerializer serialize(XmlSerializer serializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    @Override
    public final XmlElement parse(XmlPullParser xmlPullParser) throws TokenException {
        return parsePinPolicy(xmlPullParser);
    }

    public final PinUsageMode getUsageMode() {
        return usageMode;
    }

    public final Long getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public final Long getMinLength() {
        return minLength;
    }

    public final Long getMaxLength() {
        return maxLength;
    }

    public final PinEncoding getEncoding() {
        return encoding;
    }
}
