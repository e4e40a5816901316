/*
 * Mutable holder filled through setters before process is called. No setter checks its value.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

/**
 * Input for ProcessKeyProvClient.process: the passphrase, the hello that was sent, the key length
 * per OTP type, the parsed server reply and its key package text.
 */
public final class ProcessKeyProvParams {

    /**
     * The passphrase that the key-encryption key is derived from with PBKDF2.
     */
    private SecureBuffer password;
    private SecureBuffer helloMessage;
    /**
     * The expected secret length per OTP type; toRecord rejects any key whose secret is a
     * different length.
     */
    private KeyLengths authAlgorithmsKeyLength;
    private ProcessKeyProvServerMessage serverMessage;
    /**
     * The PSKC container text that process parses; it must be set, because process calls toString
     * on it.
     */
    private SecureBuffer serverContent;

    public final SecureBuffer getPassword() {
        return password;
    }

    public final void setPassword(SecureBuffer password) {
        this.password = password;
    }

    public final void setHelloMessage(SecureBuffer helloMessage) {
        this.helloMessage = helloMessage;
    }

    public final KeyLengths getAuthAlgorithmsKeyLength() {
        return authAlgorithmsKeyLength;
    }

    public final void setAuthAlgorithmsKeyLength(KeyLengths authAlgorithmsKeyLength) {
        this.authAlgorithmsKeyLength = authAlgorithmsKeyLength;
    }

    public final void setServerMessage(ProcessKeyProvServerMessage serverMessage) {
        this.serverMessage = serverMessage;
    }

    public final SecureBuffer getServerContent() {
        return serverContent;
    }

    public final void setServerContent(SecureBuffer serverContent) {
        this.serverContent = serverContent;
    }
}
