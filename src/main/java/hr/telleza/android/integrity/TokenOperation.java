package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Activates a token: exchanges the client id and activation code with the server at the given URL
 * and returns the token's slot tables.
 */
public interface TokenOperation {

    Pair<SlotTable, SlotTable> activate(SecureBuffer clientId, SecureBuffer activationCode, SecureBuffer serverUrl) throws TokenException;
}
