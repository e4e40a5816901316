package hr.telleza.android.tokenbasesdk.dataModel;

/**
 * basic immutable pair container class - couple two values, makes a Pair
 */
public final class Pair<V1, V2> {

    /**
     * immutable left value
     */
    private final V1 lv;


    /**
     * immutable right value
     */
    private final V2 rv;


    /**
     * immutable value creator
     *
     * @param larg left value argument
     * @param rarg right value argument
     */
    public Pair(final V1 larg, final V2 rarg) {
        super();
        this.lv = larg;
        this.rv = rarg;
    }


    /**
     * expose the left value
     *
     * @return the left value
     */
    public final V1 getFirst() {
        return this.lv;
    }


    /**
     * expose the right value
     *
     * @return the right value
     */
    public final V2 getSecond() {
        return this.rv;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(final Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final Pair<?, ?> pair = (Pair<?, ?>) obj;
        if (this.lv != null ? !this.lv.equals(pair.lv) : pair.lv != null) {
            equal = false;
        } else if (this.rv != null ? !this.rv.equals(pair.rv) : pair.rv != null) {
            equal = false;
        }
        return equal;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        int result = (this.lv != null ? this.lv.hashCode() : 0);
        result = (31 * result) + (this.rv != null ? this.rv.hashCode() : 0);
        return result;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {

        return "Pair{first=" + this.lv + ", second=" + this.rv + "}";
    }


}
