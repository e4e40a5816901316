/*
 * Reads one EncryptionMethod element, keeping only its Algorithm attribute and handing the rest of
 * the element to ElementParser to consume.
 */
package hr.telleza.android.integrity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * EncryptionMethod element: keeps its Algorithm attribute and skips its children.
 */
public final class EncryptionMethodParser {

    private String algorithm;

    public final EncryptionMethodParser read(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Read first, while the parser still sits on the start tag that owns the attribute; with
        // no Algorithm attribute this stores null.
        algorithm = parser.getAttributeValue(null, "Algorithm");
        new ElementParser().parse(parser);
        return this;
    }

    public final String getAlgorithm() {
        return algorithm;
    }
}
