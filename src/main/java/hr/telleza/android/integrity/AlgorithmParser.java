/*
 * Reads one XML element, taking its name from the event the parser is on, and walks events until
 * the matching end tag, reading the Algorithm attribute and the text of any nested Parameters
 * child. Parse errors, I/O errors and runtime exceptions all become a TokenException with code 0.
 * serialize does not touch the serializer; it opens and closes a Trace and returns null.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parses an element carrying an Algorithm attribute and optional Parameters.
 */
public class AlgorithmParser implements XmlElement {

    @Override
    public final XmlSerializer serialize(XmlSerializer serializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    @Override
    public XmlElement parse(XmlPullParser parser) throws TokenException {
        return parseAlgorithm(parser);
    }

    /**
     * The parser must be on the element's start tag when this is called. It is left on the
     * matching end tag, so an enclosing loop's next() moves past the element.
     */
    public AlgorithmParser parseAlgorithm(XmlPullParser parser) throws TokenException {
        try {
            int type = parser.getEventType();
            String elementName = parser.getName();
            while ((type != XmlPullParser.END_TAG || !elementName.equals(parser.getName()))) {
                if (type == XmlPullParser.START_TAG) {
                    if (elementName.equals(parser.getName())) {
                        String attribute = parser.getAttributeValue(null, "Algorithm");
                    } else if ("Parameters".equals(parser.getName())) {
                        final String parameters = BiometricAuthenticator.readTextValue("Parameters", parser);
                    }
                }
                type = parser.next();
                // Input that ends before the closing tag is raised as XmlPullParserException so
                // the catch below turns it into a TokenException, like any other malformed input.
                if (type == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                }
            }
        } catch (XmlPullParserException e) {
            throw new TokenException(0, e);
        } catch (IOException | RuntimeException e) {
            throw new TokenException(0, e);
        }
        // Returning this lets callers chain new AlgorithmParser().parseAlgorithm(parser).
        return this;
    }
}
