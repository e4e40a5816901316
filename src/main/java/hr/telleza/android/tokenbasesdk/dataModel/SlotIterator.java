/*
 * Walks a SlotTable's attribute sets: the common attributes first, then the slots from index 0
 * until the array ends or a null slot appears.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import java.util.Iterator;

/**
 * base iterator: first the attributes, then the slots.
 */
final class SlotIterator
  implements
    Iterator
{

    /**
     * the table being iterated
     */
    private SlotTable st;


    /**
     * -1 until the common attributes are returned, then the index of the next slot to return.
     */
    private int index;


    /**
     *   default constructor
     */
    SlotIterator(final SlotTable table) {
        this.st = table;
        this.index = -1;
    }


    @Override
    public final boolean hasNext() {
        if (this.index < 0) {
            // With null common attributes nothing is reported, slots included.
            return (this.st.attributes != null);
        } else {

            // A null slot stops the walk even if later slots are set.
            return (this.index < this.st.slots.length && this.st.slots[this.index] != null);
        }
    }


    @Override
    public final Object next() {
        final AttributeSet ret;
        if (this.index < 0) {
            ++this.index;
            ret = this.st.attributes;
        } else {
            ret = this.st.slots[this.index++];
        }
        return ret;
    }


    /*
     * (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }


}
