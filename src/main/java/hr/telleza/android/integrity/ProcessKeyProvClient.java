/*
 * Makes one pass over the key-container XML and collects three things from it: the PBKDF2
 * parameters, the serial number and every Key element. It derives the key-encryption key only
 * after that pass, so the Key elements can come before or after the derivation parameters in the
 * document. Each collected key is then unwrapped and turned into a record. Any XML, I/O, crypto or
 * runtime failure along the way becomes TokenException 0, and on a failure no partial result is
 * returned.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Opens the key container of the server's reply. The key-encryption key is derived from the
 * passphrase with the container's PBKDF2 parameters (PRF HMAC-SHA1), every key's secret is
 * unwrapped with it and checked against the key length for its OTP type, and each key becomes a
 * TokenRecord named by its Id. The token serial number is the key package's SerialNo.
 */
public final class ProcessKeyProvClient {

    public final TokenInfo process(ProcessKeyProvParams params) throws TokenException {
        String serialNumber = null;
        PbkdfParameters derivation = null;
        List<KeyElement> keys = new ArrayList<KeyElement>();
        List<TokenRecord> records = new ArrayList<TokenRecord>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(params.getServerContent().toString()));
            // Only start tags are acted on. The element parsers are handed the parser while it
            // sits on their start tag.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("PBKDF2-params".equals(parser.getName())) {
                    derivation = (PbkdfParameters) new PbkdfParameters().parse(parser);
                } else if ("SerialNo".equals(parser.getName())) {
                    serialNumber = BiometricAuthenticator.readTextValue("SerialNo", parser).trim();
                } else if ("Key".equals(parser.getName())) {
                    keys.add(new KeyElement().parseKey(parser));
                }
            }
            // When the document has no PBKDF2-params, derivation is still null here. The resulting
            // NullPointerException is a RuntimeException and ends as TokenException 0. The key
            // length is in bytes and PBEKeySpec wants bits, so a length of 16 gives a 128-bit AES
            // key.
            PBEKeySpec spec = new PBEKeySpec(params.getPassword().toString().toCharArray(), derivation.getSalt().getSpecified(),
                    derivation.getIterationCount().intValue(), derivation.getKeyLength().intValue() * 8);
            SecretKey keyEncryptionKey = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
            // Wipes the spec's copy of the passphrase once the key has been derived.
            spec.clearPassword();
            for (KeyElement key : keys) {
                // If any single key fails its length check, the whole call fails and no records
                // are returned.
                records.add(toRecord(key, keyEncryptionKey, params.getAuthAlgorithmsKeyLength()));
            }
        } catch (XmlPullParserException | IOException | GeneralSecurityException | RuntimeException e) {
            throw new TokenException(0, e);
        }
        // serialNumber stays null when the document has no SerialNo element.
        return new TokenInfo(serialNumber, records);
    }

    /**
     * Builds one record from a parsed key. The OTP type comes from the key's Algorithm URI, and it
     * also selects the secret length that is enforced below.
     */
    private static TokenRecord toRecord(KeyElement key, SecretKey keyEncryptionKey, KeyLengths keyLengths) throws TokenException {
        TokenRecord record = new TokenRecord();
        OtpType otpType = OtpType.fromUri(key.getAlgorithm());
        record.setSlotId(key.getId());
        // The key Id is used both as the slot id and as the application profile name.
        record.setApplicationProfileName(key.getId());
        record.setAuthenticationAlgorithm(otpType);
        // Only the first listed key usage is kept; with none, the key usage is left unset.
        if (!key.getPolicy().getKeyUsages().isEmpty()) {
            record.setKeyUsage(KeyUsage.fromKeyUsageType(key.getPolicy().getKeyUsages().get(0)));
        }
        // Code digits and the OCRA suite are set only when the key carries algorithm parameters.
        if (key.getAlgorithmParameters() != null) {
            record.setCodeDigits(key.getAlgorithmParameters().getResponseLength());
            record.setOcraSuite(key.getAlgorithmParameters().getSuite());
        }
        DataElement data = key.getData();
        EncryptedValue secret = data.getSecret();
        // The unwrap algorithm is chosen per key, from that key's EncryptionMethod Algorithm URI.
        KeyUnwrapper unwrapper = new KeyUnwrapper(EncryptionAlgorithm.fromUri(secret.getEncryptionMethod().getAlgorithm()), keyEncryptionKey);
        byte[] secretBytes = unwrapper.unwrapKey(secret.getCipherData().getCipherValue()).getEncoded();
        // For example, if lengthFor gives 20 for this OTP type, a 32-byte unwrapped secret is
        // rejected with code 0.
        if (secretBytes.length != keyLengths.lengthFor(otpType)) {
            throw new TokenException(0);
        }
        record.setSecret(secretBytes);
        // Counter, time and time interval are copied as received, including when they are absent.
        record.setMovingFactor(data.getCounter());
        record.setTime(data.getTime());
        record.setTimeInterval(data.getTimeInterval());
        return record;
    }
}
