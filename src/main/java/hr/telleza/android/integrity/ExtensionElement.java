package hr.telleza.android.integrity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extensions element of a key: read to its end and not kept.
 */
public final class ExtensionElement {

    public final ExtensionElement parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        new ElementParser().parse(parser);
        return this;
    }
}
