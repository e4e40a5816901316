/*
 * Parses a PIN policy from the attributes of its own start tag into typed fields: key id, usage
 * mode, attempt and length limits as Longs, and encoding. Child elements are passed over while the
 * walk runs to the matching end tag. The getters then return the parsed values, and parse routes
 * the XmlElement entry point to the same method.
 */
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
    /**
     * The key id is null when the PINKeyId attribute is absent.
     */
    private String pinKeyId;

    public PinPolicy() {
        new HashMap<>();
    }

    /**
     * All values come from attributes of the element itself. The limits and the encoding are
     * optional and stay null when missing; an invalid attribute or a broken element throws
     * TokenException(0).
     */
    public final PinPolicy parsePinPolicy(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                String elementName = parser.getName();

                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (elementName.equals(parser.getName())) {
                            // Attributes are read only on the element's own start tag.
                            // PINUsageMode is required, because a missing one reaches fromLabel as
                            // null, throws, and ends the parse with TokenException(0).
                            pinKeyId = parser.getAttributeValue(null, "PINKeyId");
                            // Labels such as "Local" and "BASE64", as the document gives them.
                            usageMode = PinUsageMode.fromLabel(parser.getAttributeValue(null, "PINUsageMode"));
                            // Limits must be plain decimal longs: '5' gives 5, while '5.0' or ''
                            // throws NumberFormatException.
                            maxFailedAttempts = optionalLong(parser.getAttributeValue(null, "MaxFailedAttempts"));
                            minLength = optionalLong(parser.getAttributeValue(null, "MinLength"));
                            maxLength = optionalLong(parser.getAttributeValue(null, "MaxLength"));
                            String pinEncoding = parser.getAttributeValue(null, "PINEncoding");
                            // The encoding is optional, unlike the usage mode, and is matched by
                            // label rather than by constant name.
                            encoding = pinEncoding == null ? null : PinEncoding.fromLabel(pinEncoding);
                        }
                    }
                    eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("Unexpected end of document", parser, null);
                    }
                }
            } catch (XmlPullParserException e2) {
                throw new TokenException(0, e2);
            } catch (IOException e) {
                throw new TokenException(0, e);
            }
        } catch (RuntimeException e) {
            throw new TokenException(0, e);
        }
        return this;
    }

    /**
     * Null passes through, so a missing attribute stays null instead of failing the parse.
     */
    private static Long optionalLong(String value) {
        return value == null ? null : Long.valueOf(value);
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
