package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

/**
 * Checks the licence of the app it runs in. A licence names the package it was issued to and the
 * last second (Unix time) it is valid, then carries the issuer's signature over both:
 * "package;notAfter;signature". It is refused when it is malformed, names another package or has
 * expired by the given time source, and also when it passes all that: no issuer key ships with the
 * SDK, so the signature can't be verified, and what can't be verified is refused.
 */
public final class PackageVerifier {

    private final TimeSourceAdapter timeSource;

    public PackageVerifier(TimeSourceAdapter timeSource) {
        this.timeSource = timeSource;
    }

    public boolean verify(SecureBuffer licence, String packageName) {
        if (licence == null) {
            return false;
        }
        String[] fields = licence.toString().split(";", -1);
        if (fields.length != 3 || !fields[0].equals(packageName)) {
            return false;
        }
        long notAfter;
        try {
            notAfter = Long.parseLong(fields[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (timeSource.currentTimeMillis() / 1000 > notAfter) {
            return false;
        }
        // The signature (fields[2]) needs the issuer's public key, which the SDK doesn't hold.
        return false;
    }
}
