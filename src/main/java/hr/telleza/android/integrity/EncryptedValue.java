package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import org.xmlpull.v1.XmlPullParser;

/**
 * An encrypted value (EncryptedValue, MACKey): an EncryptedData element under another name.
 */
public final class EncryptedValue extends EncryptedDataParser {

    public final EncryptedValue parseEncryptedValue(XmlPullParser parser) throws TokenException {
        return (EncryptedValue) parseEncryptedData(parser);
    }
}
