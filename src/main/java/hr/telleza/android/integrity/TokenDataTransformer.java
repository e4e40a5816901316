/*
 * Answers a host challenge with the secret and counter of one token's slot, and writes the counter
 * that decoding returns back into that slot. The next call therefore starts from the updated
 * counter. reset gives the same slot table to a new OcraHandler to clear its state.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.Pair;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Decodes a host challenge with the key of the named integrity application (OcraCodec). The
 * application's counter is the binding salt; the resynchronised salt is stored back as its counter.
 */
public final class TokenDataTransformer implements DataTransformer {

    private SlotTable tokenStore;

    public TokenDataTransformer(SlotTable tokenStore) {
        this.tokenStore = tokenStore;
    }

    @Override
    public final SecureBuffer calculateValue(SecureBuffer data, SecureBuffer tokenId) throws TokenException {
        // The TYPE_3 entry for tokenId is the source of both values below, each decrypted with the
        // plain cipher and no mask.
        AttributeSet tokenEntry = tokenStore.findSlot(TokenConstants.TypeCodes.TYPE_3, tokenId);

        Pair<SecureBuffer, byte[]> decoded = OcraCodec.decodeChallenge(data.toString(),
                tokenEntry.findValue(TokenConstants.AttributeNames.COUNTER).decrypt(CryptoUtils.plainCipher(), null),
                tokenEntry.findValue(TokenConstants.AttributeNames.SECRET).decrypt(CryptoUtils.plainCipher(), null),
                (byte) 0);

        // This is stored before returning. put only replaces an existing COUNTER entry, and
        // AttributeSet throws if the set is locked or has no such entry.
        tokenEntry.put(TokenConstants.AttributeNames.COUNTER.key(), new ProtectedValue(decoded.getSecond()));
        return decoded.getFirst();
    }

    @Override
    public final void reset() {
        new OcraHandler(tokenStore).resetState();
    }
}
