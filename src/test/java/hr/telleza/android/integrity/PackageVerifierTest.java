/*
 * Checks that the licence verifier refuses every licence given here: null, empty, one naming
 * another package, one whose expiry is long past, one whose expiry is not a number, and a
 * well-formed current one whose signature cannot be checked. A licence is a package name, an
 * expiry and a signature field, separated by semicolons.
 */
package hr.telleza.android.integrity;

import static org.junit.Assert.assertFalse;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import org.junit.Test;

public class PackageVerifierTest {
    private static final String PACKAGE = "net.croz.myWay";

    /**
     * A null licence is passed on as null rather than wrapped, so the verifier meets the
     * missing-licence case itself.
     */
    private static boolean verify(String licence, String packageName) {
        return new PackageVerifier(new TimeSourceAdapter(new OcraTimeSupport()))
                .verify(licence == null ? null : SecureBuffer.fromString(licence), packageName);
    }

    @Test
    public void refusesEveryLicenceItCannotVerify() {
        // Expiry one day ahead in Unix seconds (milliseconds / 1000 + 86400), so in the last two
        // cases only the package name or the signature can make the licence fail.
        long future = System.currentTimeMillis() / 1000 + 86400;
        assertFalse(verify(null, PACKAGE));
        assertFalse(verify("", PACKAGE));
        assertFalse(verify("other.app;" + future + ";c2ln", PACKAGE));
        assertFalse(verify(PACKAGE + ";1000;c2ln", PACKAGE));
        assertFalse(verify(PACKAGE + ";soon;c2ln", PACKAGE));
        // Well formed, this package, still valid: the signature can't be checked without an issuer key.
        assertFalse(verify(PACKAGE + ";" + future + ";c2ln", PACKAGE));
    }
}
