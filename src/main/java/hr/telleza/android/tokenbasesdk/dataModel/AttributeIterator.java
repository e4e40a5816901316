package hr.telleza.android.tokenbasesdk.dataModel;

import java.util.Iterator;

/**
 * iterator over the attributes of an attribute set, in the order they were added.
 */
final class AttributeIterator
  implements
    Iterator<Attribute>
{

    /**
     * the set being iterated
     */
    private final AttributeSet set;


    private int index;


    AttributeIterator(final AttributeSet set) {
        this.set = set;
        this.index = 0;
    }


    @Override
    public final boolean hasNext() {
        return this.index < this.set.entries.size();
    }


    @Override
    public final Attribute next() {
        return this.set.entries.get(this.index++);
    }


    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }


}
