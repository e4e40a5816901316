package hr.telleza.android.integrity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * KeyInfo element: read to its end and not kept.
 */
public final class KeyInfoParser {

    public final KeyInfoParser read(XmlPullParser parser) throws XmlPullParserException, IOException {
        new ElementParser().parse(parser);
        return this;
    }
}
