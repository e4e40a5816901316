package hr.telleza.android.tokenfacadesdk;

import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.ObfuscatedCharArrayExt;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds server connection and pinning settings. Every text value becomes a SecureBuffer at
 * construction, and the CharArrayExt arguments themselves are not stored.
 */
public final class ServerInfo {
    private SecureBuffer dskppProxyURL;
    private SecureBuffer mtmProxyURL;
    private int organizationId;
    private int serviceId;
    private SecureBuffer language;
    private SecureBuffer publicKeyModulus;
    private SecureBuffer publicKeyExponent;
    private final List<SecureBuffer> trustedCertificates;
    private final PinningType pinningType;

    /**
     * Converts each entry to a SecureBuffer in list order. An empty source gives the shared
     * immutable empty list, and the loop then adds nothing, so no add reaches it. A null entry
     * throws NullPointerException.
     */
    private static List<SecureBuffer> copyCertificates(List<CharArrayExt> sources) {
        List<SecureBuffer> result = sources.isEmpty() ? Collections.<SecureBuffer>emptyList()
                : new ArrayList<SecureBuffer>(sources.size());
        for (CharArrayExt cert : sources) {
            result.add(cert.toSecureBuffer());
        }
        return result;
    }

    /**
     * Private, so instances come only from the three factories, each of which fixes the pinning
     * type together with a matching list. Every CharArrayExt argument must be non-null because
     * toSecureBuffer is called on each.
     */
    private ServerInfo(final CharArrayExt dskppProxyURL, final CharArrayExt mtmProxyURL,
                       final int organizationId, final int serviceId,
                       final CharArrayExt language, final CharArrayExt publicKeyModulus,
                       final CharArrayExt publicKeyExponent,
                       final List<CharArrayExt> trustedCertificates, final PinningType pinningType) {
        this.dskppProxyURL = dskppProxyURL.toSecureBuffer();
        this.mtmProxyURL = mtmProxyURL.toSecureBuffer();
        this.organizationId = organizationId;
        this.serviceId = serviceId;
        this.language = language.toSecureBuffer();
        this.publicKeyModulus = publicKeyModulus.toSecureBuffer();
        this.publicKeyExponent = publicKeyExponent.toSecureBuffer();
        this.trustedCertificates = copyCertificates(trustedCertificates);
        this.pinningType = pinningType;
    }

    /**
     * Creates ServerInfo object without certificate pinning.
     *
     * @param dskppProxyURL Proxy-url for dskpp server communication
     * @param mtmProxyURL   Proxy-url for mtm server communication
     * @return Instance of ServerInfo
     */
    public static ServerInfo create(final CharArrayExt dskppProxyURL,
                                    final CharArrayExt mtmProxyURL,
                                    int organizationId, int serviceId,
                                    CharArrayExt publicKeyModulus, CharArrayExt publicKeyExponent) {
        // Language is not a parameter: all three factories set the same built-in value.
        final CharArrayExt language = ObfuscatedCharArrayExt.__().e().n().toCharArrayExt();

        // No pinning: the list is empty and pinningType is NONE.
        return new ServerInfo(dskppProxyURL, mtmProxyURL, organizationId, serviceId, language, publicKeyModulus,
                publicKeyExponent, Collections.<CharArrayExt>emptyList(), PinningType.NONE);
    }

    /**
     * Creates ServerInfo object WITH certificate pinning.
     *
     * @param dskppProxyURL           Proxy-url for dskpp server communication
     * @param mtmProxyURL             Proxy-url for mtm server communication
     * @param trustedCertificates     List of trusted certificates
     * @return Instance of ServerInfo
     * @throws TokenException         if trustedCertificates is null or empty
     */
    public static ServerInfo createWithCertificatePinning(final CharArrayExt dskppProxyURL,
                                                          final CharArrayExt mtmProxyURL,
                                                          int organizationId,
                                                          int serviceId,
                                                          CharArrayExt publicKeyModulus,
                                                          CharArrayExt publicKeyExponent,
                                                          final List<CharArrayExt> trustedCertificates)
            throws TokenException {
        // Pinning with no trusted entries is refused, so a CERTIFICATE instance always holds at
        // least one certificate. Both null and empty give TokenException(-141).
        if (trustedCertificates == null || trustedCertificates.isEmpty())
            throw new TokenException(-141);

        final CharArrayExt language = ObfuscatedCharArrayExt.__().e().n().toCharArrayExt();

        // Copying the list means later changes to the caller's list do not reach this instance.
        return new ServerInfo(dskppProxyURL, mtmProxyURL, organizationId, serviceId,
                language, publicKeyModulus, publicKeyExponent, new ArrayList<>(trustedCertificates), PinningType.CERTIFICATE);
    }

    /**
     * Creates ServerInfo object WITH public key pinning.
     *
     * @param dskppProxyURL          Proxy-url for dskpp server communication
     * @param mtmProxyURL            Proxy-url for mtm server communication
     * @param trustedCertificatePublicKeys List of trusted public keys
     * @return Instance of ServerInfo
     * @throws TokenException        if trustedCertificatePublicKeys is null or empty
     */
    public static ServerInfo createWithPublicKeyPinning(final CharArrayExt dskppProxyURL,
                                                        final CharArrayExt mtmProxyURL,
                                                        int organizationId,
                                                        int serviceId,
                                                        CharArrayExt publicKeyModulus,
                                                        CharArrayExt publicKeyExponent,
                                                        final List<CharArrayExt> trustedCertificatePublicKeys)
            throws TokenException {
        // Same rule as certificate pinning: a null or empty list raises TokenException(-141), so a
        // PUBLIC_KEY instance always holds at least one key.
        if (trustedCertificatePublicKeys == null || trustedCertificatePublicKeys.isEmpty())
            throw new TokenException(-141);

        final CharArrayExt language = ObfuscatedCharArrayExt.__().e().n().toCharArrayExt();

        // Public keys are kept in the trustedCertificates field too. Only pinningType tells keys
        // and certificates apart.
        return new ServerInfo(dskppProxyURL, mtmProxyURL, organizationId, serviceId, language, publicKeyModulus,
                publicKeyExponent, new ArrayList<>(trustedCertificatePublicKeys), PinningType.PUBLIC_KEY);
    }

    /**
     * Returns dskppProxyURL.
     *
     * @return The dskpp proxy url
     */
    public final SecureBuffer getDskppProxyURL() {
        return dskppProxyURL;
    }


    /**
     * Returns language code.
     *
     * @return The language
     */
    public final SecureBuffer getLanguage() {
        return language;
    }

    /**
     * Returns mtmProxyURL.
     *
     * @return The Mtm proxy url
     */
    public final SecureBuffer getMTMProxyURL() {
        return mtmProxyURL;
    }

    public final int getOrganizationId() {
        return organizationId;
    }

    /**
     * @return Configured pinning type
     */
    public final PinningType getPinningType() {
        return pinningType;
    }

    /**
     * Returns public key exponent.
     *
     * @return The public key exponent
     */
    public final SecureBuffer getPublicKeyExponent() {
        return publicKeyExponent;
    }

    /**
     * Returns public key modulus.
     *
     * @return The public key modulus
     */
    public final SecureBuffer getPublicKeyModulus() {
        return publicKeyModulus;
    }

    public final int getServiceId() {
        return serviceId;
    }

    /**
     * Returns trusted certificates.
     *
     * @return Collection of trusted certificates
     */
    public final List<SecureBuffer> getTrustedCertificates() {
        // Returns the stored list itself. For NONE it is the immutable empty list; otherwise it is
        // an ArrayList.
        return trustedCertificates;
    }
}
