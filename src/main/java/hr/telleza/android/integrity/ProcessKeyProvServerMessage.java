package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's reply (KeyProvServerFinished, RFC 6063). Its KeyPackage carries the PSKC key
 * container (RFC 6030) as text; getContent holds that text, or null when the reply has none.
 */
public final class ProcessKeyProvServerMessage {

    private XmlElementValue<String> content = new XmlElementValue<String>(new QName(HelloMessage.NAMESPACE, "KeyPackage"), String.class, null);

    /**
     * Reads from the start of the document to the end tag of its root element.
     */
    public final ProcessKeyProvServerMessage parse(XmlPullParser parser) throws XmlPullParserException, TokenException {
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.START_TAG) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return this;
                }
                eventType = parser.next();
            }
            String rootName = parser.getName();
            while (!(eventType == XmlPullParser.END_TAG && rootName.equals(parser.getName()))) {
                if (eventType == XmlPullParser.START_TAG && "KeyPackage".equals(parser.getName())) {
                    content.parse(parser);
                }
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                }
            }
        } catch (IOException e) {
            throw new TokenException(-1, e);
        }
        return this;
    }

    public final XmlElementValue<String> getContent() {
        return content;
    }
}
