/*
 * Reads an EncryptedData element from an XmlPullParser that sits on the element's start tag, and
 * keeps the EncryptionMethod and CipherData children for the getters. parse delegates to
 * parseEncryptedData, which walks events up to the matching end tag and returns this; serialize
 * writes nothing and returns null.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parser class representing Encrypted Data element
 */
public abstract class EncryptedDataParser implements XmlElement
{
    /**
     * Both stay null until parseEncryptedData meets the matching child; a later child of the same
     * name replaces the earlier value.
     */
    private EncryptionMethodParser encryptionMethod;
    private CipherDataParser cipherData;

    public final EncryptionMethodParser getEncryptionMethod() {
        return encryptionMethod;
    }

    public final CipherDataParser getCipherData() {
        return cipherData;
    }

    /**
     * @return always null
     */
    @Override
    public final XmlSerializer serialize(XmlSerializer serializer)
        throws IOException   {
        Trace.begin();
        Trace.end();
        return null;
    }

    /**
     * Extracts data from XML element passed
     *
     * @param  parser instance of {@link XmlPullParser} containing Encrypted Data XML element
     */
    @Override
    public XmlElement parse(XmlPullParser parser) throws TokenException  {
          return parseEncryptedData(parser);
    }

    public EncryptedDataParser parseEncryptedData(XmlPullParser parser) throws TokenException {

        try {
            try {
                int eventType = parser.getEventType();
                String elementName = parser.getName();
                // Stops at the END_TAG that carries the starting element's name; elementName must
                // be non-null, so the parser has to start on a tag.
                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (elementName.equals(parser.getName())) {
                            // The outer element's attributes are read but not kept.
                            parser.getAttributeValue(null, "Id");
                            parser.getAttributeValue(null, "Type");
                            parser.getAttributeValue(null, "MimeType");
                            parser.getAttributeValue(null, "Encoding");
                        }
                        else if("EncryptionMethod".equals(parser.getName())){
                            encryptionMethod = new EncryptionMethodParser().read(parser);
                        }
                        else if ("KeyInfo".equals(parser.getName())) {
                            // KeyInfo and EncryptionProperties children are parsed, but their
                            // results are dropped.
                            new KeyInfoParser().read(parser);
                        } else if ("CipherData".equals(parser.getName())) {
                            cipherData = new CipherDataParser().read(parser);
                        } else if ("EncryptionProperties".equals(parser.getName())) {
                            new EncryptionPropertiesParser().read(parser);
                        }

                    }
                    eventType = parser.next();
                    // Running out of input before the end tag is reported as a parser error, which
                    // then becomes a TokenException.
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("Unexpected end of document", parser, null);
                    }
                }
            } catch (XmlPullParserException e) {
                // XML, I/O and runtime errors, such as the null pointer raised when the starting
                // position isn't a tag, all become a TokenException with code 0.
                throw new TokenException(0, e);
            } catch (IOException e) {
                throw new TokenException(0, e);
            }
        } catch (RuntimeException e) {
            throw new TokenException(0, e);
        }
        return this;
    }

}
