/*
 * Walks from the current element to its matching end tag and fills the suite and response length
 * from its children as they go by. It returns itself so the getters can be chained on the call.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * AlgorithmParameters of a key: the Suite text and the ResponseFormat Length. Other children are
 * skipped.
 */
public final class AlgorithmParameters {

    private String suite;
    private Integer responseLength;

    /**
     * The parser must sit on the enclosing element's start tag, whose name is kept so the loop
     * stops only at an end tag of that name. A child that never appears leaves its field null.
     */
    public final AlgorithmParameters parseAlgorithmParameters(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String elementName = parser.getName();
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("Suite".equals(parser.getName())) {
                    suite = BiometricAuthenticator.readTextValue("Suite", parser);
                } else if ("ResponseFormat".equals(parser.getName())) {
                    // Integer.valueOf throws NumberFormatException if Length is absent or not a
                    // number; for example, Length="8" gives 8.
                    responseLength = Integer.valueOf(parser.getAttributeValue(null, "Length"));
                }
            }
            eventType = parser.next();
            // If the input ends before the closing tag, this throws instead of reading on.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return this;
    }

    public final String getSuite() {
        return suite;
    }

    public final Integer getResponseLength() {
        return responseLength;
    }
}
