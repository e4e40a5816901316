/*
 * Runs a token activation exchange over a Transport and turns the server's reply into two
 * SlotTable structures. The constructor chooses an RSA-backed or a no-argument DskppSession,
 * depending on whether both public key parts were supplied. activate builds a hello message from
 * the client id, activation code and server URL, writes it to the channel and reads the whole
 * reply. It hands the reply to the session, which yields a TokenInfo. buildTokenMessages then
 * sorts that TokenInfo's records by alias into attribute sets, giving each attribute its own
 * security mode.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static hr.telleza.android.integrity.TokenConstants.DEFAULT_SEED;
import static hr.telleza.android.integrity.TokenConstants.DEFAULT_TOKEN_ID;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.ALGORITHM;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.COUNTER;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.EXTRA_DATA;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.FORMAT;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.KEY_ID;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.KEY_USAGE;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.LENGTH;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.LOCKED;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.PLAIN_COUNTER;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.PLAIN_SECRET;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.REMAINING_ATTEMPTS;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.SECRET;
import static hr.telleza.android.integrity.TokenConstants.AttributeNames.TIME_INTERVAL;
import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITHOUT_FINGERPRINT;
import static hr.telleza.android.integrity.TokenConstants.HashConstants.HASH_PARAMS_WITH_APPLICATION_ID;
import static hr.telleza.android.integrity.TokenConstants.SignatureConstants.SIGNATURE_PARAMS;

/**
 * One instance keeps the same channel and session for its lifetime, so repeated activate calls
 * reuse both.
 */
public final class TokenExchange implements TokenOperation {

    /**
     * Public, static and non-final, so any code can replace this shared buffer; it is built once
     * when the class loads.
     */
    public static SecureBuffer defaultSettings = RandomValueFactory.create().m().f().f().F().al().p().m().s().al().ac().G().H().ah().l().S().f().f().y().L().ai().F().b();
    /**
     * The channel supplies both streams for one request-and-reply round. The session builds the
     * hello and later parses the reply.
     */
    private Transport channel;
    private DskppSession dskppSession;

    static {
        RandomValueFactory.create().G().ag().g().w().ac().S().ag().G().b();
        RandomValueFactory.create().G().ag().g().w().ac().S().ag().G().ap().f().ac().p().m().F().ae().f().l().ag().b();
    }

    public static String getVersion() {
        return "1.0";
    }

    /**
     * Encryption is used only when both modulus and exponent are non-null. If either is null, the
     * no-argument session is used, so passing only a modulus also takes that path.
     */
    public TokenExchange(Transport transport, SecureBuffer modulus, SecureBuffer exponent) {
        channel = transport;

        boolean encryptionDisabled = (modulus == null || exponent == null);

        if (!encryptionDisabled) {

            int MAX_BLOCK = 245;

            // BiometricAuthenticator builds the RSA cipher from the key parts, and the session
            // receives it together with the block size limit.
            dskppSession = new DskppSession(BiometricAuthenticator.createRsaCipher(modulus, exponent), MAX_BLOCK);
        } else {
            dskppSession = new DskppSession();
        }
    }

    /**
     * Sorts each TokenRecord by alias into one of four kinds of attribute set, eleven attributes
     * each, with different security modes for the secret and counter. It returns two tables that
     * share the same kind of header, a serial number and a null seed. The first table holds every
     * set except the application-id one; the second holds only the application-id set. Throws
     * TokenException(0) unless at least one application-id record and one without-fingerprint
     * record were seen.
     */
    private Pair<SlotTable, SlotTable> buildTokenMessages(TokenInfo tokenInfo) throws TokenException {
        AttributeSet aSet;
        AttributeSet applicationIdSet = null;
        AttributeSet withoutFingerprintSet = null;
        List<AttributeSet> slotSets = new ArrayList<>();
        for (TokenRecord token : tokenInfo.getRecords()) {

            // A fresh set is made for each record, so regular records never share one AttributeSet
            // in the list.
            aSet = new AttributeSet();

            // The alias decides the branch; a null alias throws NullPointerException at the first
            // equals call.
            String alias = token.getAlias();

            // Application-id record: its secret is stored under withPinWithApplicationId, and the
            // set is kept aside rather than added to the list. A later record with the same alias
            // replaces it.
            if (alias.equals(HASH_PARAMS_WITH_APPLICATION_ID.toString())) {
                applicationIdSet = new AttributeSet();

                applicationIdSet.putTyped(KEY_ID.getKey(), SecureBuffer.fromString(token.getAlias()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                applicationIdSet.putTyped(KEY_USAGE.getKey(), KeyUsage.toDataType(token.getKeyUsage()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                applicationIdSet.putTyped(ALGORITHM.getKey(), SecureBuffer.fromString(token.getOtpType().getLabel()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                applicationIdSet.putTyped(SECRET.getKey(), new ProtectedValue(token.getSecret()), SecurityModePositive.withPinWithApplicationId);
                applicationIdSet.putTyped(EXTRA_DATA.getKey(), null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                // A missing time interval or counter is stored as 0 rather than left out; every
                // branch repeats this defaulting.
                applicationIdSet.putTyped(TIME_INTERVAL.getKey(), ProtectedValue.ofLong(token.getTimeInterval() != null ? token.getTimeInterval() : 0), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                applicationIdSet.putTyped(COUNTER.getKey(), ProtectedValue.ofLong(token.getCounter() != null ? token.getCounter() : 0), SecurityModeNegative.withLocalPasswordWithoutDeviceFingerPrint);
                // getLength() is unboxed with no null check, so a record without a length throws
                // NullPointerException.
                applicationIdSet.putTyped(LENGTH.getKey(), ProtectedValue.ofInt(token.getLength().intValue()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                applicationIdSet.putTyped(LOCKED.getKey(), ProtectedValue.ofBoolean(false), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                // Every new slot in all four branches starts unlocked, with REMAINING_ATTEMPTS set
                // to -1.
                applicationIdSet.putTyped(REMAINING_ATTEMPTS.getKey(), ProtectedValue.ofInt(-1), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                // fromString is called twice, once to test for null and once to read the value. A
                // null result stores a null FORMAT instead of failing.
                applicationIdSet.putTyped(FORMAT.getKey(), SecureBuffer.fromString(token.getFormat()) != null ? SecureBuffer.fromString(token.getFormat()).getValue() : null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);

            } else if (alias.equals(HASH_PARAMS_WITHOUT_FINGERPRINT.toString())) {
                // Without-fingerprint record: the secret is guarded by
                // withPinWithoutDeviceFingerPrint, and unlike the application-id set this set also
                // goes into the main list.
                withoutFingerprintSet = new AttributeSet();

                withoutFingerprintSet.putTyped(KEY_ID.getKey(), SecureBuffer.fromString(token.getAlias()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(KEY_USAGE.getKey(), KeyUsage.toDataType(token.getKeyUsage()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(ALGORITHM.getKey(), SecureBuffer.fromString(token.getOtpType().getLabel()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(SECRET.getKey(), new ProtectedValue(token.getSecret()), SecurityModePositive.withPinWithoutDeviceFingerPrint);
                withoutFingerprintSet.putTyped(EXTRA_DATA.getKey(), null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(TIME_INTERVAL.getKey(), ProtectedValue.ofLong(token.getTimeInterval() != null ? token.getTimeInterval() : 0), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(COUNTER.getKey(), ProtectedValue.ofLong(token.getCounter() != null ? token.getCounter() : 0), SecurityModeNegative.withLocalPasswordWithoutDeviceFingerPrint);
                withoutFingerprintSet.putTyped(LENGTH.getKey(), ProtectedValue.ofInt(token.getLength().intValue()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(LOCKED.getKey(), ProtectedValue.ofBoolean(false), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(REMAINING_ATTEMPTS.getKey(), ProtectedValue.ofInt(-1), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                withoutFingerprintSet.putTyped(FORMAT.getKey(), SecureBuffer.fromString(token.getFormat()) != null ? SecureBuffer.fromString(token.getFormat()).getValue() : null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);

                // withoutFingerprintSet is also kept for the final check, so only the last without-fingerprint
                // record decides that check. Every such record still lands in the list.
                slotSets.add(withoutFingerprintSet);
            }
            else if (alias.equals(SIGNATURE_PARAMS.toString())) {
                // Signature record: the secret and counter go under the PLAIN_ keys with mode none
                // on both, and the set is added to the list.
                AttributeSet signSet = new AttributeSet();

                signSet.putTyped(KEY_ID.getKey(), SecureBuffer.fromString(token.getAlias()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(KEY_USAGE.getKey(), KeyUsage.toDataType(token.getKeyUsage()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(ALGORITHM.getKey(), SecureBuffer.fromString(token.getOtpType().getLabel()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(PLAIN_SECRET.getKey(), new ProtectedValue(token.getSecret()), SecurityModePositive.none);
                signSet.putTyped(EXTRA_DATA.getKey(), null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(TIME_INTERVAL.getKey(), ProtectedValue.ofLong(token.getTimeInterval() != null ? token.getTimeInterval() : 0), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(PLAIN_COUNTER.getKey(), ProtectedValue.ofLong(token.getCounter() != null ? token.getCounter() : 0), SecurityModeNegative.none);
                signSet.putTyped(LENGTH.getKey(), ProtectedValue.ofInt(token.getLength().intValue()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(LOCKED.getKey(), ProtectedValue.ofBoolean(false), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(REMAINING_ATTEMPTS.getKey(), ProtectedValue.ofInt(-1), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                signSet.putTyped(FORMAT.getKey(), SecureBuffer.fromString(token.getFormat()) != null ? SecureBuffer.fromString(token.getFormat()).getValue() : null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);

                slotSets.add(signSet);
            } else {
                // Any other alias becomes a regular slot whose secret is stored under
                // withPinWithDeviceFingerPrint.
                aSet.putTyped(KEY_ID.getKey(), SecureBuffer.fromString(alias).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(KEY_USAGE.getKey(), KeyUsage.toDataType(token.getKeyUsage()), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(ALGORITHM.getKey(), SecureBuffer.fromString(token.getOtpType().getLabel()).getValue(), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(SECRET.getKey(), new ProtectedValue(token.getSecret()), SecurityModePositive.withPinWithDeviceFingerPrint);
                aSet.putTyped(EXTRA_DATA.getKey(), null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(TIME_INTERVAL.getKey(), ProtectedValue.ofLong(token.getTimeInterval() != null ? token.getTimeInterval() : 0), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(COUNTER.getKey(), ProtectedValue.ofLong(token.getCounter() != null ? token.getCounter() : 0), SecurityModeNegative.withLocalPasswordWithoutDeviceFingerPrint);
                aSet.putTyped(LENGTH.getKey(), ProtectedValue.ofInt(token.getLength().intValue()),  SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(LOCKED.getKey(), ProtectedValue.ofBoolean(false), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(REMAINING_ATTEMPTS.getKey(), ProtectedValue.ofInt(-1), SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);
                aSet.putTyped(FORMAT.getKey(), SecureBuffer.fromString(token.getFormat()) != null ? SecureBuffer.fromString(token.getFormat()).getValue() : null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);

                slotSets.add(aSet);
            }
        }

        // Header for the first table: the serial number under a SecurityModeNegative mode, and a
        // null seed.
        AttributeSet acSet = new AttributeSet();

        acSet.putTyped(DEFAULT_TOKEN_ID.getKey(), SecureBuffer.fromString(tokenInfo.getSerialNumber()).getValue(), SecurityModeNegative.tokenSNWithLocalPasswordWithoutDeviceFingerprint);
        acSet.putTyped(DEFAULT_SEED.getKey(), null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);

        // ArrayList.toArray fills the one-element seed array when the list has one set, and
        // returns a new array of the right size when it has more. With an empty list it sets that
        // array's only slot to null. This table is built before the check below, even when the
        // method then throws.
        SlotTable data = new SlotTable(acSet, slotSets.toArray(new AttributeSet[]{new AttributeSet()}));

        // Both special records are required. The second table pairs a fresh header with the
        // application-id set alone.
        if (applicationIdSet != null && withoutFingerprintSet != null) {

            // A new header object rather than the first one, so the two tables do not share one
            // AttributeSet.
            acSet = new AttributeSet();

            acSet.putTyped(DEFAULT_TOKEN_ID.getKey(), SecureBuffer.fromString(tokenInfo.getSerialNumber()).getValue(), SecurityModeNegative.tokenSNWithLocalPasswordWithoutDeviceFingerprint);
            acSet.putTyped(DEFAULT_SEED.getKey(), null, SecurityModePositive.humanReadableDataWithLocalPasswordWithoutDeviceFingerprint);

            SlotTable slot = new SlotTable(acSet, applicationIdSet);

            return new Pair<>(data, slot);
        } else
            throw new TokenException(0);
    }

    /**
     * The request always uses AES-128-CBC and SHA-256 for digest and hash. A TransportException,
     * a JSON write or an I/O error surfaces as TokenException(-140); token errors pass on.
     */
    @Override
    public final Pair<SlotTable, SlotTable> activate(
            SecureBuffer clientId,
            SecureBuffer activationCode,
            SecureBuffer serverUrl) throws TokenException {

        // A normal return always carries a non-null pair, because buildTokenMessages either
        // returns one or throws.
        Pair<SlotTable, SlotTable> tokenInfoPair = null;

        // default options
        EncryptionAlgorithm encryptionAlgorithm = EncryptionAlgorithm.AES_CBC_128;
        HashAlgorithm digestAlgorithm = HashAlgorithm.SHA256;
        HashAlgorithm hashAlgorithm = HashAlgorithm.SHA256;

        // One request object carries the algorithm choices and the caller's credentials. The MAC
        // algorithm comes from the digest variable and the authentication MAC from the hash
        // variable, both SHA-256 here.
        ExchangeRequest keyContainerRequest = new ExchangeRequest();
        keyContainerRequest.setEncryptionAlgorithm(encryptionAlgorithm);
        keyContainerRequest.setMacAlgorithm(digestAlgorithm);
        keyContainerRequest.setAuthenticationMacAlgorithm(hashAlgorithm);
        keyContainerRequest.setServerUrl(serverUrl);
        keyContainerRequest.setClientId(clientId);
        keyContainerRequest.setPassword(activationCode);

        // Building the hello happens outside the try block, so an exception from it is not mapped
        // to -140.
        DskppSession.HelloResult hello = dskppSession.createHelloMessage(keyContainerRequest);

        Trace.start();
        Trace.stop();

        SecureBuffer enc = new SecureBuffer();

        try {

            OutputStream os = channel.openOutputStream();
            // The bytes written are what decrypt returns with CryptoUtils.plainCipher() and a null
            // second argument. Flushing sends them before the reply is read.
            byte[] encoded = hello.getMessage().getValue().decrypt(CryptoUtils.plainCipher(), null);
            os.write(encoded);
            os.flush();

            // Reads until the stream returns -1, so the call blocks until the server ends its
            // side. The whole reply is buffered in memory, 8192 bytes per read.
            InputStream is = channel.openInputStream();
            byte[] read_buffer = new byte[8192];
            int count;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((count = is.read(read_buffer)) != -1) {
                bos.write(read_buffer, 0, count);
            }
            bos.flush();

            byte[] data = bos.toByteArray();
            // The reply is decoded as UTF-8 text and wrapped as a SecureBuffer. Byte sequences
            // that are not valid UTF-8 become replacement characters during decoding.
            enc = SecureBuffer.fromString(new String(data, StandardCharsets.UTF_8));

            Trace.start();
            Trace.stop();

            // The token request takes the hello's key as its password, not the caller's activation
            // code, and the client id is passed again.
            TokenRequest tokenRequest = new TokenRequest();
            tokenRequest.setMessage(enc);
            tokenRequest.setPassword(hello.getHelloKey());
            tokenRequest.setClientId(clientId);
            // KeyLengths is created with its defaults; nothing here sets custom lengths.
            tokenRequest.setAuthAlgorithmsKeyLength(new KeyLengths());

            // The hello is handed to the session only after the reply has arrived, and just before
            // buildProcessKeyProv runs on that same session.
            dskppSession.setHelloMessage(hello.getMessage());

            // Any TokenException from parsing or from buildTokenMessages reaches the caller
            // unchanged, including code 0 for missing special records.
            tokenInfoPair = buildTokenMessages(dskppSession.buildProcessKeyProv(tokenRequest));

        } catch (TransportException te) {
            // This branch drops the TransportException as the cause, while the other two -140
            // branches attach theirs.
            throw new TokenException(-140);
        } catch (JsonWriteException jsonWriteException) {
            throw new TokenException(-140, jsonWriteException);
        } catch (IOException e) {
            throw new TokenException(-140, e);
        } catch (TokenException e) {
            throw e;
        }
        return tokenInfoPair;
    }
}
