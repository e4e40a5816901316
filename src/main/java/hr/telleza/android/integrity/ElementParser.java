/*
 * Copies pull-parser events into a new DOM Document. Start tags become elements appended under a
 * moving cursor node, and text becomes text nodes. Each end tag moves the cursor back up to its
 * parent. The method returns once the cursor climbs back to the document, which is when the
 * starting element closes.
 */
package hr.telleza.android.integrity;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the element whose start tag the parser is on, with everything inside it, into a DOM
 * element. The parser is left on that element's end tag.
 */
public final class ElementParser {

    public Element parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        // The cursor starts at the document, so the first start tag becomes the document element.
        // For example, with <A><B/>x</A>, A moves the cursor to A and B moves it to B. B's end
        // moves it back to A, x is added under A, and A's end reaches the document and returns A.
        Node current = document;
        int eventType = parser.getEventType();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                // An empty namespace URI is passed as null, so the element is created with no
                // namespace.
                Element element = document.createElementNS(emptyToNull(parser.getNamespace()), qualifiedName(parser.getPrefix(), parser.getName()));
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    element.setAttributeNS(emptyToNull(parser.getAttributeNamespace(i)),
                            qualifiedName(parser.getAttributePrefix(i), parser.getAttributeName(i)), parser.getAttributeValue(i));
                }
                // appendChild returns the node it appended, so the cursor steps down into the new
                // element.
                current = current.appendChild(element);
            } else if (eventType == XmlPullParser.TEXT) {
                current.appendChild(document.createTextNode(parser.getText()));
            } else if (eventType == XmlPullParser.END_TAG) {
                current = current.getParentNode();
                if (current == document) {
                    return document.getDocumentElement();
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
            eventType = parser.next();
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * A null prefix gives the bare name, while prefix "ds" with name "Value" gives "ds:Value".
     */
    private static String qualifiedName(String prefix, String name) {
        return prefix == null ? name : prefix + ":" + name;
    }
}
