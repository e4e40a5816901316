/*
 * Mutable holder for the inputs to a client hello, with no checks: each setter stores its value as
 * given and each getter returns it, so unset fields stay null.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

/**
 * Input for DskppSession.createHelloMessage: the algorithms to offer, the client id, the
 * activation code (password) and the server URL.
 */
public final class ExchangeRequest {

    private EncryptionAlgorithm encryptionAlgorithm;
    /**
     * Offered as the single entry of SupportedMacAlgorithms in the hello, through the key profile.
     */
    private HashAlgorithm macAlgorithm;
    /**
     * Chooses the MAC over the client nonce followed by the server URL bytes, and is also named in
     * the hello's Mac element as its MacAlgorithm.
     */
    private HashAlgorithm authenticationMacAlgorithm;
    private SecureBuffer clientId;
    /**
     * Used twice by HelloMessageBuilder: its UTF-8 text is the MAC key, and the same buffer
     * becomes the profile's key data that getHelloKey returns.
     */
    private SecureBuffer password;
    /**
     * Its toString form, as UTF-8, follows the nonce in the MAC input.
     */
    private SecureBuffer serverUrl;

    public final EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public final void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public final HashAlgorithm getMacAlgorithm() {
        return macAlgorithm;
    }

    public final void setMacAlgorithm(HashAlgorithm macAlgorithm) {
        this.macAlgorithm = macAlgorithm;
    }

    public final HashAlgorithm getAuthenticationMacAlgorithm() {
        return authenticationMacAlgorithm;
    }

    public final void setAuthenticationMacAlgorithm(HashAlgorithm authenticationMacAlgorithm) {
        this.authenticationMacAlgorithm = authenticationMacAlgorithm;
    }

    public final SecureBuffer getClientId() {
        return clientId;
    }

    public final void setClientId(SecureBuffer clientId) {
        this.clientId = clientId;
    }

    public final SecureBuffer getPassword() {
        return password;
    }

    public final void setPassword(SecureBuffer password) {
        this.password = password;
    }

    public final SecureBuffer getServerUrl() {
        return serverUrl;
    }

    public final void setServerUrl(SecureBuffer serverUrl) {
        this.serverUrl = serverUrl;
    }
}
