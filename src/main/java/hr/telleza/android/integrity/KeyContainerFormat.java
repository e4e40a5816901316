/*
 * Holds the single key-container format constant and the URI string that identifies it.
 */
package hr.telleza.android.integrity;

public enum KeyContainerFormat {

    PSKC("urn:ietf:params:xml:ns:ietf.params.xml.ns.keyprov:dskpp:pskc-key-container");

    private final String uri;
    KeyContainerFormat(String uri) {
        this.uri = uri;
    }

    public final String getUri() {
        return uri;
    }
}
