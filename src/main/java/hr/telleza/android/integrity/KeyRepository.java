package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Stores and loads SlotTable keys per name and token, with backup checks.
 */
public interface KeyRepository {

    int getKeyVersion(
            final SecureBuffer key) throws TokenException;

    SlotTable loadKey(final String key, final SecureBuffer token)
            throws TokenException;

    /**
     * type is a ProtectedValue, the same kind as the TokenConstants.TypeCodes values.
     */
    SlotTable loadKeyOfType(final String key, final SecureBuffer token, final ProtectedValue type)
            throws TokenException;

    void storeKey(final String key, final SlotTable table, final SecureBuffer token)
            throws TokenException;

    void storeKeyOfType(final String key, final SlotTable table, final SecureBuffer token, final ProtectedValue type)
            throws TokenException;

    boolean isStored(final String operationContext)
            throws TokenException;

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
