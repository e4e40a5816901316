/*
 * Parses a MAC description from a pull parser. The Algorithm attribute comes from the element's
 * own start tag, and an encrypted MACKey child is handed to EncryptedValue. MACKeyReference is
 * read as text. Any other child becomes a generic item through
 * BiometricAuthenticator.parseElement. The walk runs to the end tag matching the start tag and
 * turns every failure into TokenException(0).
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class MacElement implements XmlElement {

    private String algorithm;
    private EncryptedValue macKey;
    private List<Object> items;

    /**
     * A parse error throws TokenException(0), and items is reset on each call.
     */
    public final MacElement parseMac(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                // The name is captured before the walk because getName() changes on child tags,
                // and the stop test needs the starting name.
                String elementName = parser.getName();
                items = new ArrayList<Object>();

                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (elementName.equals(parser.getName())) {
                            // The algorithm is null when the attribute is missing.
                            algorithm = parser.getAttributeValue(null, "Algorithm");
                        } else if ("MACKey".equals(parser.getName())) {
                            macKey = new EncryptedValue().parseEncryptedValue(parser);
                        } else if ("MACKeyReference".equals(parser.getName())) {
                            BiometricAuthenticator.readTextValue("MACKeyReference", parser);
                        } else {
                            items.add(BiometricAuthenticator.parseElement(parser));
                        }
                    }
                    eventType = parser.next();
                    // A document that ends before the closing tag becomes a parse error and then
                    // TokenException(0).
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

    public final EncryptedValue getMacKey() {
        return macKey;
    }

    @Override
    public final XmlSerializer serialize(XmlSerializer xmlSerializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parseMac(parser);
    }

    public final String getAlgorithm() {
        return algorithm;
    }
}
