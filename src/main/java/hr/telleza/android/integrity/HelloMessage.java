/*
 * Serializes a client hello as a KeyProvClientHello element into a serializer supplied by the
 * caller. The constructor only keeps its arguments, and writeXml reads the algorithm URIs, formats
 * and key name from the KeyProfile at write time. So profile changes made after construction still
 * show up in the output. The nonce and MAC bytes are written as Base64 without line breaks. The
 * children always come in one fixed order: nonce, key types, encryption and MAC algorithms, the
 * two-pass variant, key package format, then authentication data.
 */
package hr.telleza.android.integrity;

import android.util.Base64;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The DSKPP two-pass client hello (KeyProvClientHello, RFC 6063): client nonce, the supported key
 * types, algorithms, key initialisation method and key package format, and the client id with its
 * authentication-code MAC.
 */
public final class HelloMessage {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:keyprov:dskpp";
    private static final String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    private final KeyProfile profile;
    private final String clientId;
    private final byte[] clientNonce;
    private final byte[] mac;

    /**
     * clientNonce is the nonce as sent: encrypted for the server when the builder has its key.
     */
    public HelloMessage(KeyProfile profile, String clientId, byte[] clientNonce, byte[] mac) {
        // The arrays are kept without copying, so changes the caller makes before writeXml appear
        // in the output.
        this.profile = profile;
        this.clientId = clientId;
        this.clientNonce = clientNonce;
        this.mac = mac;
    }

    public final XmlSerializer writeXml(XmlSerializer serializer) throws IOException {
        // Both prefixes are bound before the root startTag, so their namespace declarations land
        // on KeyProvClientHello.
        serializer.setPrefix("dskpp", NAMESPACE);
        serializer.setPrefix("ds", DS_NAMESPACE);
        // The Version attribute has to come directly after startTag, before any child or text is
        // written.
        serializer.startTag(NAMESPACE, "KeyProvClientHello").attribute(null, "Version", TokenExchange.getVersion());
        writeText(serializer, "ClientNonce", Base64.encodeToString(clientNonce, Base64.NO_WRAP));
        serializer.startTag(NAMESPACE, "SupportedKeyTypes");
        // Writes one Algorithm element for each entry of OtpType.getAll, in the order it returns
        // them.
        for (OtpType type : OtpType.getAll()) {
            writeText(serializer, "Algorithm", type.getUri());
        }
        serializer.endTag(NAMESPACE, "SupportedKeyTypes");
        serializer.startTag(NAMESPACE, "SupportedEncryptionAlgorithms");
        // Only the profile's one encryption algorithm is offered, not a list.
        writeText(serializer, "Algorithm", profile.getEncryptionAlgorithm().getUri());
        serializer.endTag(NAMESPACE, "SupportedEncryptionAlgorithms");
        serializer.startTag(NAMESPACE, "SupportedMacAlgorithms");
        writeText(serializer, "Algorithm", profile.getMacAlgorithm().getUri());
        serializer.endTag(NAMESPACE, "SupportedMacAlgorithms");
        serializer.startTag(NAMESPACE, "SupportedProtocolVariants").startTag(NAMESPACE, "TwoPass");
        // The key initialisation method is the URI of the profile's key wrap format, which
        // HelloMessageBuilder sets to passphrase wrap.
        writeText(serializer, "SupportedKeyInitializationMethod", profile.getKeyWrapFormat().getUri());
        serializer.startTag(NAMESPACE, "Payload");
        // This is the only element in the xmldsig namespace, nested under Payload inside TwoPass.
        serializer.startTag(DS_NAMESPACE, "KeyName").text(profile.getKeyName()).endTag(DS_NAMESPACE, "KeyName");
        serializer.endTag(NAMESPACE, "Payload");
        serializer.endTag(NAMESPACE, "TwoPass").endTag(NAMESPACE, "SupportedProtocolVariants");
        serializer.startTag(NAMESPACE, "SupportedKeyPackages");
        writeText(serializer, "KeyPackageFormat", profile.getKeyContainerFormat().getUri());
        serializer.endTag(NAMESPACE, "SupportedKeyPackages");
        serializer.startTag(NAMESPACE, "AuthenticationData");
        writeText(serializer, "ClientID", clientId);
        serializer.startTag(NAMESPACE, "AuthenticationCodeMac").startTag(NAMESPACE, "Mac");
        // Set right after the Mac startTag and before its text, where attributes are still
        // allowed. The URI is the profile's digest algorithm, which the builder fills from the
        // request's authentication MAC algorithm.
        serializer.attribute(null, "MacAlgorithm", profile.getDigestAlgorithm().getUri());
        serializer.text(Base64.encodeToString(mac, Base64.NO_WRAP));
        serializer.endTag(NAMESPACE, "Mac").endTag(NAMESPACE, "AuthenticationCodeMac");
        serializer.endTag(NAMESPACE, "AuthenticationData");
        serializer.endTag(NAMESPACE, "KeyProvClientHello");
        // Neither endDocument nor flush is called here, so the caller has to finish and flush the
        // document.
        return serializer;
    }

    /**
     * Writes one dskpp-namespace element that holds only text.
     */
    private static void writeText(XmlSerializer serializer, String name, String text) throws IOException {
        serializer.startTag(NAMESPACE, name).text(text).endTag(NAMESPACE, name);
    }
}
