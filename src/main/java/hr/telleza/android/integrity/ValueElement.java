package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only the plain value is kept; EncryptedValue and ValueMAC children are parsed and discarded.
 */
public final class ValueElement implements XmlElement {

    private Long plainValue;

    /**
     * A non-numeric PlainValue or an invalid base64 ValueMAC throws into the outer catch, which
     * ends parsing. Children after it are skipped and plainValue may stay null.
     */
    public final ValueElement parseValue(XmlPullParser parser) throws TokenException {
        try {
            try {
                int eventType = parser.getEventType();
                String elementName = parser.getName();

                while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (!elementName.equals(parser.getName())) {
                            if ("PlainValue".equals(parser.getName())) {
                                plainValue = Long.parseLong(BiometricAuthenticator.readTextValue("PlainValue", parser));
                            } else if ("EncryptedValue".equals(parser.getName())) {
                                new EncryptedValue().parseEncryptedValue(parser);
                            } else if ("ValueMAC".equals(parser.getName())) {
                                Base64.decode(BiometricAuthenticator.readTextValue("ValueMAC", parser), 0);
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } catch (Throwable ignored) {
            // Any other failure leaves the element partially parsed
        }
        return this;
    }

    /**
     * Null when PlainValue is missing or could not be parsed.
     */
    public final Long getPlainValue() {
        return plainValue;
    }

    @Override
    public final XmlSerializer serialize(XmlSerializer xmlSerializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parseValue(parser);
    }
}
