package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * An XML element that can be written to a serializer and read from a pull parser positioned on its
 * start tag.
 */
public interface XmlElement {

    XmlSerializer serialize(XmlSerializer serializer) throws IOException;

    XmlElement parse(XmlPullParser parser) throws TokenException;
}
