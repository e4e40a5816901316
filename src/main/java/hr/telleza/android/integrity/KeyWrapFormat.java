/*
 * Holds the single key-wrap format constant, a passphrase wrap, together with its identifying URI.
 */
package hr.telleza.android.integrity;

public enum KeyWrapFormat {

    PASS_PHRASE_WRAP("urn:ietf:params:xml:schema:ietf.params.xml.ns.keyprov:dskpp:passphrase-wrap");

    private final String uri;

    KeyWrapFormat(String uri) {
        this.uri = uri;
    }

    public final String getUri() {
        return uri;
    }
}
