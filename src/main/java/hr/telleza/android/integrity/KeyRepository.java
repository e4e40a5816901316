/*
 * Stores and loads named SlotTable keys unlocked by a PIN, with variants that add a ProtectedValue
 * storage key. It also offers presence checks, deletion and per-key-id backup handling, all
 * reporting through booleans or TokenException.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

public interface KeyRepository {

    int getKeyVersion(
            final SecureBuffer pin) throws TokenException;

    /**
     * Reads back the SlotTable held under keyName, with pin supplied for unlocking; it has no
     * storage-key argument.
     */
    SlotTable loadKey(final String keyName, final SecureBuffer pin)
            throws TokenException;

    /**
     * storageKey is the AES key of an extra encryption layer around the stored data.
     */
    SlotTable loadKeyWithStorageKey(final String keyName, final SecureBuffer pin, final ProtectedValue storageKey)
            throws TokenException;

    void storeKey(final String keyName, final SlotTable table, final SecureBuffer pin)
            throws TokenException;

    void storeKeyWithStorageKey(final String keyName, final SlotTable table, final SecureBuffer pin, final ProtectedValue storageKey)
            throws TokenException;

    boolean isStored(final String alias)
            throws TokenException;

    /**
     * Like isStored, this takes an alias rather than a keyName, answers by boolean and may still
     * throw.
     */
    boolean deleteKeys(final String alias)
            throws TokenException;

    boolean ensureBackups(final String keyId)
            throws TokenException;

    /**
     * Unlike ensureBackups, the two backup calls below declare no checked exception.
     */
    boolean restoreBackups(final String keyId);

    boolean deleteBackups(final String keyId);
}
