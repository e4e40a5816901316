/*
 * Has no message or cause; HttpStreamConnection throws it when certificate pinning fails.
 */
package hr.telleza.android.integrity;

/**
 * Transport related exception
 */
public final class TransportException extends Exception {
  public TransportException() {
    super();
  }
}
