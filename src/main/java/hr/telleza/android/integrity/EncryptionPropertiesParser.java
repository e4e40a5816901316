package hr.telleza.android.integrity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * EncryptionProperties element: read to its end and not kept.
 */
public final class EncryptionPropertiesParser {

    public final EncryptionPropertiesParser read(XmlPullParser parser) throws XmlPullParserException, IOException {
        new ElementParser().parse(parser);
        return this;
    }
}
