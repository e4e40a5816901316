package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

/**
 * Turns a value of type V into a result of type R, and may fail with TokenException.
 */
public interface Converter<V, R> {

    R convert(V value) throws TokenException;

}
