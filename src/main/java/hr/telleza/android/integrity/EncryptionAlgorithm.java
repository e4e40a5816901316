/*
 * Maps each supported encryption algorithm to the URI string that names it, and resolves a URI
 * read from a message back to the matching constant through fromUri.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;

public enum EncryptionAlgorithm {

    AES_CBC_128("http://www.org.w3.org/2001/04/xmlenc#aes128-cbc"),
    AES128_KEY_WRAP("http://www.org.w3.org/2001/04/xmlenc#kw-aes128");

    private String uri;

    EncryptionAlgorithm(String uri) {
        this.uri = uri;
    }

    /**
     * Trims, then strips line breaks anywhere in the text, so a value ending in a newline still
     * matches. Returns null when isNull rejects the input or when no constant's URI equals the
     * cleaned text exactly, case included.
     */
    public static EncryptionAlgorithm fromUri(String uri) {

        EncryptionAlgorithm result = null;

        if (!BiometricAuthenticator.isNull(uri)) {

            // removing all new lines
            uri = uri.trim().replaceAll("\\n", "").replaceAll("\\r", "");

            for (EncryptionAlgorithm type : getAll()) {
                if (type.uri.equals(uri)) {
                    result = type;
                    break;
                }
            }
        }

        return result;
    }

    public static EncryptionAlgorithm[] getAll() { return values().clone(); }

    public final String getUri() {
        return uri;
    }
}
