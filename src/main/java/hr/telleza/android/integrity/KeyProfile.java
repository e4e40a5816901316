/*
 * Mutable holder for the parameters and keys of one key exchange: algorithms, wrap and container
 * formats, session data, derived keys and a counter. Key name and algorithm profile have getters
 * but no setters, so they keep their initial strings. Every other field starts as null or zero
 * until its setter runs.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

public final class KeyProfile {

    /**
     * No setter exists, so every instance reports this same key name.
     */
    private String keyName = "telleza.keyName.ACPassword";
    private String algorithmProfile = "telleza.algorithmProfile.any";

    /**
     * The byte arrays here and below are stored and returned by reference. A caller that changes a
     * returned array changes this profile's data too.
     */
    private byte[] sessionData;
    private EncryptionAlgorithm encryptionAlgorithm;
    /**
     * MAC and digest algorithms are separate fields and may hold different HashAlgorithm values.
     */
    private HashAlgorithm macAlgorithm;
    private HashAlgorithm digestAlgorithm;
    private KeyWrapFormat keyWrapFormat;
    private KeyContainerFormat keyContainerFormat;
    /**
     * Key material is kept as a SecureBuffer, unlike the two raw byte-array keys below.
     */
    private SecureBuffer keyData;
    private byte[] encryptionKey;
    private byte[] macKey;
    /**
     * A plain int that defaults to 0; the setter accepts any value and nothing here checks its
     * range.
     */
    private int counter;

    public final String getKeyName() { return keyName; }

    public final String getAlgorithmProfile() { return algorithmProfile; }

    public final byte[] getSessionData() { return sessionData; }

    public final void setSessionData(byte[] sessionData) { this.sessionData = sessionData; }

    public final HashAlgorithm getDigestAlgorithm() { return digestAlgorithm; }

    public final void setDigestAlgorithm(HashAlgorithm digestAlgorithm) { this.digestAlgorithm = digestAlgorithm; }

    public final EncryptionAlgorithm getEncryptionAlgorithm() { return encryptionAlgorithm; }

    public final void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) { this.encryptionAlgorithm = encryptionAlgorithm; }

    public final HashAlgorithm getMacAlgorithm() { return macAlgorithm; }

    public final void setMacAlgorithm(HashAlgorithm macAlgorithm) { this.macAlgorithm = macAlgorithm; }

    public final KeyWrapFormat getKeyWrapFormat() { return keyWrapFormat; }

    public final void setKeyWrapFormat(KeyWrapFormat keyWrapFormat) { this.keyWrapFormat = keyWrapFormat; }

    public final KeyContainerFormat getKeyContainerFormat() { return keyContainerFormat; }

    public final void setKeyContainerFormat(KeyContainerFormat keyContainerFormat) { this.keyContainerFormat = keyContainerFormat; }

    public final SecureBuffer getKeyData() { return keyData; }

    public final void setKeyData(SecureBuffer keyData) { this.keyData = keyData; }

    public final byte[] getEncryptionKey() { return encryptionKey; }

    public final void setEncryptionKey(byte[] encryptionKey) { this.encryptionKey = encryptionKey; }

    public final byte[] getMacKey() { return macKey; }

    public final void setMacKey(byte[] macKey) { this.macKey = macKey; }

    public final int getCounter() { return counter; }

    public final void setCounter(int counter) { this.counter = counter; }
}
