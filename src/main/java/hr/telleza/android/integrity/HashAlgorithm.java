package hr.telleza.android.integrity;

/**
 * MAC algorithms a key-container request can name: the URI sent in the request and the JCA name
 * used to compute it.
 */
public enum HashAlgorithm {

    SHA256("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HmacSHA256");

    private final String uri;
    private final String jcaName;

    HashAlgorithm(String uri, String jcaName) {
        this.uri = uri;
        this.jcaName = jcaName;
    }

    public final String getUri() {
        return uri;
    }

    public final String getJcaName() {
        return jcaName;
    }
}
