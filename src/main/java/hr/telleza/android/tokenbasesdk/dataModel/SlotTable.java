package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.integrity.CryptoUtils;
import hr.telleza.android.integrity.TokenConstants;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.util.Iterator;

/**
 * This is slot table -- a set of common attributes plus the attribute sets of the slots
 */
public final class SlotTable
  implements
    Iterable<AttributeSet>
{

    /**
     * slots/smth arrays stored as attribute arrays
     */
    AttributeSet attributes;
    AttributeSet[] slots;


    /**
     * default setter
     *
     * @param attributes value in the attributes slot
     * @param slots value in the slots
     */
    public SlotTable(final AttributeSet attributes, final AttributeSet... slots) {
        super();
        this.attributes = attributes;
        this.slots = slots;
    }


    /**
     * standard getter
     *
     * @return the attributes
     */
    public final AttributeSet getAttributes() {
        return this.attributes;
    }


    /**
     * searches through the slots and matches their TokenConstants.SlotKeys.TYPE_CODE and
     *  TokenConstants.SlotKeys.NAME values with a lookup pair
     *
     * @param typeCode ProtectedValue matched against TokenConstants.SlotKeys.ID
     * @param slotName value matched against TokenConstants.SlotKeys.NAME
     * @return the matching slot
     * @throws TokenException if not found
     */
    public final AttributeSet findSlot(final ProtectedValue typeCode, final SecureBuffer slotName) throws TokenException {
        for (final AttributeSet set : this.slots) {
            if ((((typeCode != null) && (slotName != null) && typeCode.equals(set.findValue(TokenConstants.SlotKeys.TYPE_CODE)) && slotName.equals(set.findValue(TokenConstants.SlotKeys.NAME))))
              || ((slotName == null) && (set.findValue(TokenConstants.SlotKeys.NAME) == null))) {

                return set;
            }
        }

        throw new TokenException(9);
    }


    /**
     * sets the value and settles down the entry infos
     *
     * @param val value to set
     */
    public final void setValue(final SecureBuffer val) throws TokenException {
        if (val == null) {
            throw new TokenException(-1);
        }

        this.attributes.store(TokenConstants.DEFAULT_TOKEN_ID.toProtectedValue(), val.toProtectedValue(), null, true);
    }


    /**
     * value getter, gets the decrypted value
     *
     * @return unprotected string that contains the value, empty on failure
     */
    public final String decryptString() throws TokenException {
        final ProtectedValue slotValue = this.attributes.findValueFor(TokenConstants.DEFAULT_TOKEN_ID);
        String result = "";
        try {
            final byte[] decrypted = slotValue.decrypt(CryptoUtils.plainCipher(), null);
            result = new String(decrypted, "UTF-8");
        } catch (final Exception ignored) {

        }

        return result;
    }


    /**
     * standard getter
     *
     * @return the slots
     */
    public final AttributeSet[] getSlots() {
        return this.slots;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public final Iterator<AttributeSet> iterator() {
        return new SlotIterator(this);
    }




    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("  Attributes:");
        sb.append("\n");
        sb.append(this.attributes.toString());
        sb.append("\n");
        for (final AttributeSet set : this.slots) {
            sb.append("  Slot:");
            sb.append("\n");
            sb.append(set.toString());
            sb.append("\n");
        }
        return sb.toString();
    }


}
