/*
 * Parses a key policy from a pull parser. Each KeyUsage text becomes a KeyUsageType in document
 * order, and a PINPolicy child is handed to PinPolicy. Unrecognised children go through
 * BiometricAuthenticator.parseElement into a separate list. StartDate, ExpiryDate and
 * NumberOfTransactions are read as they appear, and the walk ends at the end tag matching the
 * starting one.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class PolicyElement implements XmlElement {

    /**
     * Usages are filled per parse in document order, and duplicates are kept.
     */
    private List<KeyUsageType> keyUsages;
    private List<Object> otherItems;
    private PinPolicy pinPolicy;

    public final PinPolicy getPinPolicy() {
        return pinPolicy;
    }

    /**
     * An unknown KeyUsage label, a non-numeric NumberOfTransactions or a broken child throws
     * TokenException(0).
     */
    public final PolicyElement parsePolicy(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                // Both lists start fresh on each parse.
                keyUsages = new ArrayList<KeyUsageType>();
                otherItems = new ArrayList<Object>();
                String elementName = parser.getName();

                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Nothing is read from the policy's own start tag, so only children are
                        // handled.
                        if (!elementName.equals(parser.getName())) {
                            if ("StartDate".equals(parser.getName())) {
                                BiometricAuthenticator.readDateValue("StartDate", parser);
                            } else if ("ExpiryDate".equals(parser.getName())) {
                                BiometricAuthenticator.readDateValue("ExpiryDate", parser);
                            } else if ("PINPolicy".equals(parser.getName())) {
                                // A second PINPolicy replaces the first.
                                pinPolicy = new PinPolicy().parsePinPolicy(parser);
                            } else if ("KeyUsage".equals(parser.getName())) {
                                keyUsages.add(KeyUsageType.fromLabel(BiometricAuthenticator.readTextValue("KeyUsage", parser)));
                            } else if ("NumberOfTransactions".equals(parser.getName())) {
                                // Only the conversion matters here: text such as 'ten', or a
                                // number beyond the long range, throws NumberFormatException.
                                BigInteger.valueOf(Long.valueOf(BiometricAuthenticator.readTextValue("NumberOfTransactions", parser)));
                            } else {
                                // Any other child is parsed generically and kept in the order it
                                // is met.
                                otherItems.add(BiometricAuthenticator.parseElement(parser));
                            }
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

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parsePolicy(parser);
    }

    public final List<KeyUsageType> getKeyUsages() {
        // The list is created lazily, so the getter never returns null, even before parsing.
        if (keyUsages == null) {
            keyUsages = new ArrayList<KeyUsageType>();
        }
        return keyUsages;
    }
}
