/*
 * Parses a key entry from a pull parser. It reads the Id and Algorithm attributes from the
 * element's own start tag. AlgorithmParameters, Data and Policy children go to their own parsers
 * and are kept as objects, and each Extensions child is added to a list. Issuer, KeyProfileId,
 * KeyReference, FriendlyName and UserId are read as text. parse routes the XmlElement entry point
 * to parseKey, and the getters return what the last parse set.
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

public final class KeyElement implements XmlElement {

    /**
     * Id and algorithm come from attributes and are null when an attribute is absent, because
     * getAttributeValue returns null in that case.
     */
    private String id;
    private String algorithm;
    private AlgorithmParameters algorithmParameters;
    /**
     * Policy and data are set only when the matching child appears, so both stay null after a
     * parse without them.
     */
    private PolicyElement policy;
    private DataElement data;
    private List<ExtensionElement> extensions;

    public final AlgorithmParameters getAlgorithmParameters() {
        return algorithmParameters;
    }

    /**
     * The parser must sit on this element's start tag, and reading runs until the matching end
     * tag. A parse error, here or in a child element, throws TokenException(0).
     */
    public final KeyElement parseKey(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                // A fresh list is made on each call, so a second parse does not carry over
                // extensions from the first.
                extensions = new ArrayList<ExtensionElement>();
                // The name is saved before the walk because getName() changes on inner tags, and
                // the stop test compares against this saved value.
                String elementName = parser.getName();

                // Each pass handles one event. A child parser is entered on its start tag;
                // PolicyElement's, for example, returns on the child's end tag, and the next() at
                // the bottom steps past it.
                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (elementName.equals(parser.getName())) {
                            id = parser.getAttributeValue(null, "Id");
                            algorithm = parser.getAttributeValue(null, "Algorithm");
                        } else if ("Issuer".equals(parser.getName())) {
                            BiometricAuthenticator.readTextValue("Issuer", parser);
                        } else if ("AlgorithmParameters".equals(parser.getName())) {
                            algorithmParameters = new AlgorithmParameters().parseAlgorithmParameters(parser);
                        } else if ("KeyProfileId".equals(parser.getName())) {
                            BiometricAuthenticator.readTextValue("KeyProfileId", parser);
                        } else if ("KeyReference".equals(parser.getName())) {
                            BiometricAuthenticator.readTextValue("KeyReference", parser);
                        } else if ("FriendlyName".equals(parser.getName())) {
                            BiometricAuthenticator.readTextValue("FriendlyName", parser);
                        } else if ("Data".equals(parser.getName())) {
                            data = new DataElement().parseData(parser);
                        } else if ("UserId".equals(parser.getName())) {
                            BiometricAuthenticator.readTextValue("UserId", parser);
                        } else if ("Policy".equals(parser.getName())) {
                            policy = new PolicyElement().parsePolicy(parser);
                        } else if ("Extensions".equals(parser.getName())) {
                            // Every Extensions start tag adds one entry, so repeated ones
                            // accumulate in document order.
                            extensions.add(new ExtensionElement().parseExtension(parser));
                        }
                    }
                    eventType = parser.next();
                    // Input that ends before the closing tag becomes a parse error and then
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

    @Override
    public final XmlSerializer serialize(XmlSerializer xmlSerializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    public final DataElement getData() {
        return data;
    }

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parseKey(parser);
    }

    public final PolicyElement getPolicy() {
        return policy;
    }

    /**
     * The list is created on demand, so callers get an empty list, never null, even before any
     * parse.
     */
    public final List<ExtensionElement> getExtensions() {
        if (extensions == null) {
            extensions = new ArrayList<ExtensionElement>();
        }
        return extensions;
    }

    public final String getId() {
        return id;
    }

    public final String getAlgorithm() {
        return algorithm;
    }
}
