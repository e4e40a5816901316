/*
 * Lists the supported OTP algorithm types. Each carries the URI that names it in key-container
 * data and a short label, and fromUri resolves a URI back to its constant.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;

public enum OtpType {

    HOTP("urn:ietf:params:xml:ns:keyprov:pskc:hotp", "HOTP"),
    PIN("urn:ietf:params:xml:ns:keyprov:pskc:pin", "PIN"),
    TOTP("urn:ietf:params:xml:ns:keyprov:pskc:totp", "TOTP"),
    OCRA("urn:ietf:params:xml:ns:keyprov:pskc:OCRA", ""),
    OCRA_1("urn:ietf:params:xml:ns:keyprov:pskc:OCRA-1", "OCRA"),
    OCRA_SECURED("urn:telleza-see:params:xml:ns:keyprov:pskc:OCRA-SECURE", "OCRA-2"),
    DFE("urn:telleza-see:params:xml:ns:keyprov:pskc:DFE", "DFE");


    private final String uri;
    /**
     * The label, not the URI, is what TokenExchange stores as a slot's ALGORITHM attribute.
     */
    private final String label;

    OtpType(String uri, String label) {
        this.uri = uri;
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final String getUri() {
        return uri;
    }

    /**
     * Compares the cleaned input with each URI exactly and case-sensitively, so the OCRA and
     * OCRA-1 URIs resolve to different constants. Unknown input, and input rejected by isNull,
     * give null.
     */
    public static OtpType fromUri(String uri) {

        OtpType result = null;

        if (!BiometricAuthenticator.isNull(uri)) {

            // removing all new lines
            uri = uri.trim().replaceAll("\\n", "").replaceAll("\\r", "");

            for (OtpType type : getAll()) {

                if (type.uri.equals(uri)) {
                    result = type;
                    break;
                }
            }
        }

        return result;
    }

    public static OtpType[] getAll() {
        return values().clone();
    }
}
