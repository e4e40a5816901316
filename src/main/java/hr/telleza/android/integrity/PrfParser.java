/*
 * Parses a PRF element using AlgorithmParser's logic. parse, parsePrf and parseAlgorithm all end
 * in the superclass parseAlgorithm, which returns this, so the cast to PrfParser holds and the
 * non-virtual super call does not recurse.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses PRF from XML stream
 */
public final class PrfParser extends AlgorithmParser {

    @Override
    public final XmlElement parse(XmlPullParser parser) throws TokenException {
        return parsePrf(parser);
    }

    public final PrfParser parsePrf(XmlPullParser parser) throws TokenException {
        return (PrfParser) super.parseAlgorithm(parser);
    }

    @Override
    public final AlgorithmParser parseAlgorithm(XmlPullParser parser) throws TokenException {
        return parsePrf(parser);
    }
}
