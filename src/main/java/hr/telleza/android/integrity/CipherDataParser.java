/*
 * Scans from the CipherData start tag to its end tag and decodes each CipherValue it meets. With
 * several, the last one is kept; with none, the value stays null.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * CipherData element: keeps the base64-decoded CipherValue.
 */
public final class CipherDataParser {

    private byte[] cipherValue;

    /**
     * The caller leaves the parser on the start tag. The method returns with the parser on that
     * element's end tag.
     */
    public final CipherDataParser read(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String elementName = parser.getName();
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG && "CipherValue".equals(parser.getName())) {
                // With Base64.DEFAULT, line breaks in the text are skipped, and malformed input
                // makes decode throw IllegalArgumentException.
                cipherValue = Base64.decode(BiometricAuthenticator.readTextValue("CipherValue", parser), Base64.DEFAULT);
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return this;
    }

    public final byte[] getCipherValue() {
        return cipherValue;
    }
}
