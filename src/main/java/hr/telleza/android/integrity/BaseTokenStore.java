/*
 * Maps a token alias to derived file names and manages those files in a SecureFileStorage. Each
 * alias has a fixed and a volatile file, and each of these can have a backup. deriveKey turns the
 * alias plus a suffix into up to eight letters and digits of an HMAC. ensureBackups,
 * restoreBackups and deleteBackups move or remove files between their live and backup names.
 * Subclasses reach the storage and the StoreKeyProvider cipher through the protected getters.
 */
package hr.telleza.android.integrity;

import android.content.Context;
import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class BaseTokenStore {

    private static final SecureBuffer kdfSource = hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory
            .create().E().ap().s().U().ak().Q().ac().an().N().r().an().k().w().k().I().f().c().v()
            .p().p().m().V().W().W().b();

    private SecureFileStorage storage = null;

    private TokenCipher cipher = null;

    private static String fixedSuffix = "_fixed";

    private static String volatileSuffix = "_volatile";

    private static String backupSuffix = "_backup";

    protected Context context;

    /**
     * A null storage is rejected with error 19; the cipher is always a new StoreKeyProvider, and
     * context is passed to every storage call.
     */
    public BaseTokenStore(SecureFileStorage secureFileStorage, Context context) throws TokenException {
        if (secureFileStorage == null) {
            throw new TokenException(19);
        }
        this.context = context;
        this.storage = secureFileStorage;
        cipher = new StoreKeyProvider();
    }

    public static String fixedKey(final String keyName) throws TokenException {
        return deriveKey(keyName + BaseTokenStore.fixedSuffix);
    }

    public static String volatileKey(final String keyName) throws TokenException {
        return deriveKey(keyName + BaseTokenStore.volatileSuffix);
    }

    private static String backupKey(final String keyName) throws TokenException {
        return deriveKey(keyName + BaseTokenStore.backupSuffix);
    }

    /**
     * Base64-decodes the static salt and derives a 16-bit key from the name with PBKDF2-HMAC-SHA1
     * over 1000 iterations. That key then drives HMAC-SHA256 over the name's bytes, unwrapped from
     * a SecureBuffer. The same input always gives the same name.
     */
    private static String deriveKey(final String keyName) throws TokenException {
        char[] saltedChars = kdfSource.getChars();
        byte[] saltBytes = Base64.decode(new String(saltedChars), Base64.DEFAULT);
        try {
            PBEKeySpec spec = new PBEKeySpec(keyName.toCharArray(), saltBytes, 1000, 16);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = skf.generateSecret(spec);
            Mac mac256 = Mac.getInstance("HmacSHA256");
            mac256.init(secretKey);
            SecureBuffer nameBuffer = SecureBuffer.of(keyName);

            byte[] keyNameBytes = mac256.doFinal(nameBuffer.toProtectedValue().decrypt(
                    CryptoUtils.plainCipher(), null));
            // Up to eight letters and digits of the MAC form the stored name.
            StringBuffer result = new StringBuffer(9);
            for (byte keyNameByte : keyNameBytes) {
                // The bounds are exclusive, so 'a', 'z', 'A', 'Z', '0' and '9' themselves are
                // dropped and negative bytes never match. Only 32 MAC bytes are checked, so the
                // name can be shorter than eight characters.
                if ((keyNameByte > 'a' && keyNameByte < 'z') ||
                        (keyNameByte > 'A'&& keyNameByte < 'Z') ||
                        (keyNameByte > '0' && keyNameByte < '9')) {
                    result.append((char) keyNameByte);
                }
                if (result.length() >= 8) break;
            }
            return result.toString();
        } catch(Exception ex) {
            // Any failure, such as an unknown algorithm, becomes error -1 with the cause attached.
            throw new TokenException(-1, ex);
        }
    }

    protected final SecureFileStorage getStorage() {
        return storage;
    }

    /**
     * An alias counts as stored when its fixed file exists; the volatile file is not checked.
     */
    public final boolean isStored(String alias) throws TokenException {
        return storage.fileExists(fixedKey(alias), context);
    }

    protected final TokenCipher getCipher() throws TokenException {
        return cipher;
    }

    public final boolean deleteKeys(String alias) throws TokenException {
        // Because && short-circuits, the volatile file is not deleted when deleting the fixed file
        // returns false.
        return storage.deleteFile(fixedKey(alias), context) && storage.deleteFile(volatileKey(alias), context);
    }

    /**
     * Backup names are derived from the already derived live name, as restoreBackups and
     * deleteBackups also do. The fixed file is moved first. If that fails or throws, a rename back
     * from the backup is tried and false is returned. Otherwise the volatile file is moved. If
     * that move fails, both backups are renamed back and fixedMoved && false gives false. The
     * result is true only when both moves succeed.
     */
    public final boolean ensureBackups(String alias) throws TokenException {
        String keyName = fixedKey(alias);
        boolean fixedMoved = false;
        try {
            fixedMoved = storage.renameFile(keyName, backupKey(keyName), context);
        } catch (Exception ex) {
        }
        if(!fixedMoved) {
            storage.renameFile(backupKey(keyName), keyName, context);
        } else {
            keyName = volatileKey(alias);
            boolean volatileMoved = false;
            try {
                volatileMoved =  storage.renameFile(keyName, backupKey(keyName), context);
            } catch (Exception ex) {
            }
            if(!volatileMoved) {
                storage.renameFile(backupKey(fixedKey(alias)), fixedKey(alias), context);
                fixedMoved = storage.renameFile(backupKey(keyName), keyName, context);
            } else {
                volatileMoved = true;
            }
            fixedMoved = fixedMoved && volatileMoved;
        }
        return fixedMoved;
    }

    public final boolean restoreBackups(String alias) {
        boolean result = false;
        try {
            String keyName = fixedKey(alias);
            String volatileKeyName = volatileKey(alias);
            // The volatile backup is renamed back only when the fixed one succeeds; any exception,
            // even from name derivation, yields false.
            if (storage.renameFile(backupKey(keyName), keyName, context) && storage.renameFile(backupKey(volatileKeyName), volatileKeyName, context)) {
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    public final boolean deleteBackups(String alias) {
        boolean backupCleared = false;
        try {
            String keyName = fixedKey(alias);
            String volatileKeyName = volatileKey(alias);
            // As in restoreBackups, the volatile backup is deleted only after the fixed backup is,
            // and exceptions yield false.
            if (storage.deleteFile(backupKey(keyName), context) && storage.deleteFile(backupKey(volatileKeyName), context)) {
                backupCleared = true;
            }
        } catch (Exception ex) {
        }
        return backupCleared;
    }
}
