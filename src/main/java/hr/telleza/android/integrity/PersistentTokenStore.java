/*
 * Stores and loads a token's SlotTable as two encrypted files per alias, using the base store's
 * names and cipher. Writing serializes every attribute set, encrypting the records through a
 * CipherSelector. The whole buffer is then encrypted with the store cipher and, in the storage-key
 * variants, again with an AesCipher built from secVal. The fixed file's selector uses the storage
 * secret, PIN and package name; the volatile file's uses the secret alone. Reading decodes the
 * fixed file and then the volatile one, and merges them into one table.
 */
package hr.telleza.android.integrity;

import android.content.Context;
import android.util.Base64;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PersistentTokenStore extends BaseTokenStore implements KeyRepository {

    private static final SecureBuffer keyVersionSaltSource = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory
            .create().J().q().at().al().G().o().k().L().al().r().H().p().J().d().ao().h().am()
            .A().j().U().Q().g().W().W().b();

    public PersistentTokenStore(SecureFileStorage secureFileStorage, Context context) throws TokenException {
        super(secureFileStorage, context);
    }

    /**
     * A null PIN is rejected with error 16. Records from the fixed file are read first, then the
     * volatile file's records are added to the same public set and to the private slots by
     * position. Any exception, TokenExceptions included, is rethrown as error -1.
     */
    private SlotTable readToken(String keyName, SecureBuffer PIN, boolean withSecVal, ProtectedValue secVal) throws TokenException {
        if (PIN == null) throw new TokenException(16);
        AttributeSet publicSlotRecords = new AttributeSet();
        List<AttributeSet> privateSlotsRecords = new ArrayList<AttributeSet>();
        try {
            SecureBuffer globalPassword = SecureBuffer.of(getStorage().getSecretChars());
            try (CipherSelector cipherSelector = CipherSelector.createWithPin(globalPassword, PIN,
                    SecureBuffer.of(context.getPackageName()))) {
                readChunks(fixedKey(keyName), publicSlotRecords, privateSlotsRecords, cipherSelector, withSecVal, secVal);
            }

            globalPassword = SecureBuffer.of(getStorage().getSecretChars());
            try (CipherSelector cipherSelector = CipherSelector.create(globalPassword)) {
                readChunks(volatileKey(keyName), publicSlotRecords, privateSlotsRecords, cipherSelector, withSecVal, secVal);
                return new SlotTable(publicSlotRecords, privateSlotsRecords.toArray(new AttributeSet[0]));
            }
        } catch(Exception ex) {
            throw new TokenException(-1, ex);
        }
    }

    /**
     * After decryption the layout is one version byte, which is skipped, then the public record
     * group, then one group per private slot until the stream is empty.
     */
    private void readChunks(String keyName, AttributeSet publicSlotRecords, List<AttributeSet> privateSlotsRecords,
                            CipherSelector selector, boolean withSecVal, ProtectedValue secVal) throws TokenException {

        byte[] inputData = getStorage().readFile(keyName, context);
        byte[] plainData = null;
        // With a storage key the outer AES layer is removed first and the store cipher's layer
        // second, the reverse of writeChunks.
        if (withSecVal) {
            AesCipher aesCipher = new AesCipher(secVal);
            byte[] storeEncrypted = aesCipher.decrypt(inputData, null);
            plainData = getCipher().decrypt(storeEncrypted, null);
        } else
            plainData = getCipher().decrypt(inputData, null);
        int index = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(plainData);
        TokenRecordReader trr = new TokenRecordReader(bais);
        trr.readByte(); // version
        publicSlotRecords.addAll(trr.readRecords(selector)); // public
        // Private group i merges into list entry i, which is created when the list is shorter. For
        // example, if the fixed file held two private slots and the volatile file three, the third
        // is added as a new set.
        while (bais.available() > 0) {
            AttributeSet privateSlot;
            if (index >= privateSlotsRecords.size()) {
                privateSlot = new AttributeSet();
                privateSlotsRecords.add(index, privateSlot);
            }
            privateSlot = privateSlotsRecords.get(index);
            privateSlot.addAll(trr.readRecords(selector));
            index++;
        }
    }

    private void writeChunks(String keyname, SlotTable generalSlotTable,  CipherSelector cipherSelector,
                             boolean withSecVal, ProtectedValue secVal) throws TokenException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TokenRecordWriter trw = new TokenRecordWriter(baos);
        trw.writeVersion((byte) 1);
        // Sets are written in the table's iteration order, and readChunks reads the first group as
        // the public one.
        for (AttributeSet attributeSet : generalSlotTable) { // pub & priv
            trw.writeRecords(attributeSet, cipherSelector);
        }
        trw.flush();
        byte[] storeEncrypted = null;
        // The store cipher is applied first and AES second, which matches the order readChunks
        // undoes; both encrypted buffers are wiped after the write.
        if (withSecVal) {
            AesCipher aesCipher = new AesCipher(secVal);
            storeEncrypted = getCipher().encrypt(baos.toByteArray(), null);
            byte[] keyEncrypted = aesCipher.encrypt(storeEncrypted, null);
            getStorage().writeFile(keyEncrypted, keyname, context);

            BiometricAuthenticator.clearBytes(storeEncrypted);
            BiometricAuthenticator.clearBytes(keyEncrypted);
        }
        else
            getStorage().writeFile(getCipher().encrypt(baos.toByteArray(), null), keyname, context);
    }

    /**
     * When the PIN is null, only the volatile file is written and the fixed file is left as it is.
     */
    private void writeToken(String keyName, SlotTable generalSlotTable, SecureBuffer PIN, ProtectedValue secVal, boolean withSecVal) throws TokenException {
        if(PIN != null) {
            SecureBuffer globalPassword = SecureBuffer.of(getStorage().getSecretChars());
            try (CipherSelector cipherSelector = CipherSelector.createWithPin(globalPassword, PIN,
                    SecureBuffer.of(context.getPackageName()))) {
                writeChunks(fixedKey(keyName), generalSlotTable, cipherSelector, withSecVal, secVal);
            }
        }
        SecureBuffer globalPassword = SecureBuffer.of(getStorage().getSecretChars());
        try (CipherSelector cipherSelector = CipherSelector.create(globalPassword)) {
            writeChunks(volatileKey(keyName), generalSlotTable, cipherSelector, withSecVal, secVal);
        }
    }

    /**
     * Version string of the store, separate from the version byte 1 written at the start of each
     * file.
     */
    public static String getVersion() {
        return "1.0";
    }

    @Override
    public final int getKeyVersion(SecureBuffer pin) throws TokenException {
        char[] saltedChars = keyVersionSaltSource.getChars();
        byte[] saltBytes = Base64.decode(new String(saltedChars), Base64.DEFAULT);
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.getChars(), saltBytes, 1000, 16);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = skf.generateSecret(spec);
            Mac mac256 = Mac.getInstance("HmacSHA256");
            mac256.init(secretKey);
            SecureBuffer globalPasswordEncrypted = SecureBuffer.of(
                    getStorage().getSecretChars());
            byte[] storePasswordBytes = mac256.doFinal(globalPasswordEncrypted.toProtectedValue().decrypt(
                    CryptoUtils.plainCipher(), null));
            byte[] keyVersionData = new byte[4];
            ProtectedValue.clear(keyVersionData);
            for (int i = 0; i < storePasswordBytes.length; i++) {
                keyVersionData[i % keyVersionData.length] ^= storePasswordBytes[i];
            }
            return new ProtectedValue(keyVersionData).intValue();
        } catch(Exception ex) {
            throw new TokenException(-1, ex);
        }
    }

    @Override
    public final SlotTable loadKey(String keyName, SecureBuffer pin) throws TokenException {
        return readToken(keyName, pin, false, null);
    }

    @Override
    public final SlotTable loadKeyWithStorageKey(String keyName, SecureBuffer pin, ProtectedValue secVal) throws TokenException {
        return readToken(keyName, pin, true, secVal);
    }

    @Override
    public final void storeKey(String keyName, SlotTable generalSlotTable, SecureBuffer pin) throws TokenException {
        writeToken(keyName, generalSlotTable, pin, null, false);
    }

    @Override
    public final void storeKeyWithStorageKey(String keyName, SlotTable generalSlotTable, SecureBuffer pin, ProtectedValue secVal) throws TokenException {
        writeToken(keyName, generalSlotTable, pin, secVal, true);
    }
}
