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
    Iterable<AttributeSet2>
{

    /**
     * slots/smth arrays stored as attribute arrays
     */
    AttributeSet2 attributes;
    AttributeSet2[] slots;


    /**
     * default setter
     *
     * @param attributes value in the attributes slot
     * @param slots value in the slots
     */
    public SlotTable(final AttributeSet2 attributes, final AttributeSet2... slots) {
        super();
        this.attributes = attributes;
        this.slots = slots;
    }


    /**
     * standard getter
     *
     * @return the attributes
     */
    public final AttributeSet2 getAttributes() {
        return this.attributes;
    }


    /**
     * searches through the slots and matches their TokenConstants.SlotKeys.TYPE_CODE and
     *  TokenConstants.SlotKeys.NAME values with a lookup pair
     *
     * @param n1 first ProtectedValue for lookup
     * @param n2 second ProtectedValue for lookup
     * @return the matching slot
     * @throws TokenException if not found
     */
    public final AttributeSet2 findSlot(final ProtectedValue n1, final SecureBuffer n2) throws TokenException {
        for (final AttributeSet2 set : this.slots) {
            if ((((n1 != null) && (n2 != null) && n1.equals(set.findValue(TokenConstants.SlotKeys.TYPE_CODE)) && n2.equals(set.findValue(TokenConstants.SlotKeys.NAME))))
              || ((n2 == null) && (set.findValue(TokenConstants.SlotKeys.NAME) == null))) {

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
        String retc = "";
        try {
            final byte[] decrypted = slotValue.decrypt(CryptoUtils.plainCipher(), null);
            retc = new String(decrypted, "UTF-8");
        } catch (final Exception obsolete) {

        }

        return retc;
    }


    /**
     * standard getter
     *
     * @return the slots
     */
    public final AttributeSet2[] getSlots() {
        return this.slots;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public final Iterator<AttributeSet2> iterator() {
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
        for (final AttributeSet2 set : this.slots) {
            sb.append("  Slot:");
            sb.append("\n");
            sb.append(set.toString());
            sb.append("\n");
        }
        return sb.toString();
    }


}
