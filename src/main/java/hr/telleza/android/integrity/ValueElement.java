/*
 * Parses a value element and keeps its numeric PlainValue as a Long. EncryptedValue children are
 * handed to EncryptedValue, and ValueMAC text is base64-decoded. The loop runs from the start tag
 * to the matching end tag and turns every failure into TokenException(0).
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class ValueElement implements XmlElement {

    private Long plainValue;

    /**
     * A non-numeric PlainValue, an invalid base64 ValueMAC or broken XML throws TokenException(0).
     */
    public final ValueElement parseValue(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                String elementName = parser.getName();

                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Only children are handled; no attributes are read from the element's own
                        // tag.
                        if (!elementName.equals(parser.getName())) {
                            if ("PlainValue".equals(parser.getName())) {
                                // '42' gives 42, while '4.2' or '' throws NumberFormatException,
                                // and a repeated PlainValue keeps the last one.
                                plainValue = Long.parseLong(BiometricAuthenticator.readTextValue("PlainValue", parser));
                            } else if ("EncryptedValue".equals(parser.getName())) {
                                new EncryptedValue().parseEncryptedValue(parser);
                            } else if ("ValueMAC".equals(parser.getName())) {
                                // Flag 0 is Base64.DEFAULT. Bad input throws
                                // IllegalArgumentException, which the outer catch wraps.
                                Base64.decode(BiometricAuthenticator.readTextValue("ValueMAC", parser), 0);
                            }
                        }
                    }
                    eventType = parser.next();
                    // Running out of input before the end tag is reported the same way as broken
                    // XML.
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("Unexpected end of document", parser, null);
                    }
                }
            } catch (XmlPullParserException e) {
                throw new TokenException(0, e);
            } catch (IOException e2) {
                throw new TokenException(0, e2);
            }
        } catch (RuntimeException e) {
            throw new TokenException(0, e);
        }
        return this;
    }

    /**
     * Null when PlainValue is missing.
     */
    public final Long getPlainValue() {
        return plainValue;
    }

    @Override
    public final XmlSerializer serialize(XmlSerializer xmlSerializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parseValue(parser);
    }
}
