package hr.telleza.android.integrity;

/**
 * Marker interface with a type parameter V and no methods.
 */
public interface ValueHolder<V> {
}
