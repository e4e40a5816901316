/*
 * Reads a key's Data element in one pass up to its end tag. The secret goes to EncryptedValue and
 * each numeric child to ValueElement, and their results are kept for the getters. A child that is
 * absent leaves its field null, so callers must null-check the boxed Longs before unboxing them.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Data of a key: the encrypted Secret and the plain Counter, Time and TimeInterval values.
 */
public final class DataElement {

    private EncryptedValue secret;
    private Long counter;
    private Long time;
    private Long timeInterval;

    /**
     * The parser must be on the Data start tag. After each delegate returns, the next() below
     * advances from wherever that delegate left the parser.
     */
    public final DataElement parseData(XmlPullParser parser) throws XmlPullParserException, IOException, TokenException {
        int eventType = parser.getEventType();
        String elementName = parser.getName();
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                // Counter, Time and TimeInterval read their own EncryptedValue, so one met here is
                // the Secret's.
                if ("EncryptedValue".equals(parser.getName())) {
                    secret = new EncryptedValue().parseEncryptedValue(parser);
                } else if ("Counter".equals(parser.getName())) {
                    // The plain value is stored as it comes. If Counter appears twice, the later
                    // one overwrites the earlier, and the same holds for Time and TimeInterval.
                    counter = new ValueElement().parseValue(parser).getPlainValue();
                } else if ("Time".equals(parser.getName())) {
                    time = new ValueElement().parseValue(parser).getPlainValue();
                } else if ("TimeInterval".equals(parser.getName())) {
                    timeInterval = new ValueElement().parseValue(parser).getPlainValue();
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // Truncated input throws here rather than leaving the fields half filled without
                // notice.
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return this;
    }

    public final EncryptedValue getSecret() {
        return secret;
    }

    public final Long getCounter() {
        return counter;
    }

    public final Long getTime() {
        return time;
    }

    public final Long getTimeInterval() {
        return timeInterval;
    }
}
