/*
 * Reads a key derivation parameters element, walking its children until the matching end tag and
 * storing Salt, IterationCount and KeyLength; a PRF child is consumed by PrfParser. Salt is read
 * by the nested SaltSource, which base64-decodes Specified text and passes OtherSource to
 * AlgorithmParser. Each nested parser leaves the shared XmlPullParser on its child's end tag, so
 * the outer loop's next() resumes after that child. Every parse failure becomes a TokenException
 * with code 0.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.math.BigInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parses key derivation parameters: Salt, IterationCount, KeyLength and PRF.
 */
public class PbkdfParameters implements XmlElement {

    /**
     * Each field stays null unless its child element appears, so the getters return null for
     * absent children.
     */
    private SaltSource salt;
    private BigInteger iterationCount;
    private BigInteger keyLength;

    @Override
    public final XmlSerializer serialize(XmlSerializer serializer) throws IOException {
        Trace.begin();
        Trace.end();
        return null;
    }

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parseParameters(parser);
    }

    public static final class SaltSource implements XmlElement {
        private byte[] specifiedBytes;

        @Override
        public final XmlSerializer serialize(XmlSerializer serializer) throws IOException {
            Trace.begin();
            Trace.end();
            return null;
        }

        @Override
        public final XmlElement parse(XmlPullParser parser) throws TokenException {
            return parseSalt(parser);
        }

        public final SaltSource parseSalt(XmlPullParser parser) throws TokenException {
            try {
                int type = parser.getEventType();
                String elementName = parser.getName();
                while ((type != XmlPullParser.END_TAG || !elementName.equals(parser.getName()))) {
                    // Text, whitespace and end events fall into this empty branch and are skipped.
                    if (type != XmlPullParser.START_TAG) {
                    } else if ("Specified".equals(parser.getName())) {
                        // Flag 0 is Base64.DEFAULT. Malformed base64 throws
                        // IllegalArgumentException, which the RuntimeException catch turns into a
                        // TokenException.
                        specifiedBytes = Base64.decode(BiometricAuthenticator.readTextValue("Specified", parser), 0);
                    } else if ("OtherSource".equals(parser.getName())) {
                        // Consumes everything through the OtherSource end tag, so the loop
                        // continues after that child.
                        final AlgorithmParser otherSource = new AlgorithmParser().parseAlgorithm(parser);
                    }
                    type = parser.next();
                    if (type == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("Unexpected end of document", parser, null);
                    }
                }
            } catch (XmlPullParserException e) {
                throw new TokenException(0, e);
            } catch (IOException | RuntimeException e) {
                throw new TokenException(0, e);
            }
            return this;
        }

        public final byte[] getSpecified() {
            return specifiedBytes;
        }
    }

    public final SaltSource getSalt() {
        return salt;
    }

    public final BigInteger getIterationCount() {
        return iterationCount;
    }

    public final BigInteger getKeyLength() {
        return keyLength;
    }

    private PbkdfParameters parseParameters(XmlPullParser parser) throws TokenException {
        try {
            int type = parser.getEventType();
            String elementName = parser.getName();
            while ((type != XmlPullParser.END_TAG || !elementName.equals(parser.getName()))) {
                // The name check skips the element's own start tag, so only child start tags are
                // dispatched.
                if (type == XmlPullParser.START_TAG && !elementName.equals(parser.getName())) {
                    if ("Salt".equals(parser.getName())) {
                        salt = new SaltSource().parseSalt(parser);
                    } else if ("IterationCount".equals(parser.getName())) {
                        // Long.valueOf rejects text that is not a plain integer in long range,
                        // e.g. "1e3", with NumberFormatException, which becomes a TokenException.
                        // Values are therefore limited to the long range.
                        iterationCount = BigInteger.valueOf(Long.valueOf(BiometricAuthenticator.readTextValue("IterationCount", parser)));
                    } else if ("KeyLength".equals(parser.getName())) {
                        keyLength = BigInteger.valueOf(Long.valueOf(BiometricAuthenticator.readTextValue("KeyLength", parser)));
                    } else if ("PRF".equals(parser.getName())) {
                        PrfParser prf = new PrfParser().parsePrf(parser);
                    }
                }
                type = parser.next();
                // A document that ends before the closing tag counts as malformed and is reported
                // like any other parse error.
                if (type == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                }
            }
        } catch (XmlPullParserException e) {
            throw new TokenException(0, e);
        } catch (IOException | RuntimeException e) {
            throw new TokenException(0, e);
        }
        return this;
    }
}
