package hr.telleza.android.integrity;

import java.security.cert.Certificate;

/**
 * Certificate pinning strategy applied by HttpStreamConnection to the server's chain after connect.
 */
public interface PinningStrategy {
  /**
   * @param chain server certificates, the server's own first
   * @return true when the chain is trusted
   */
  boolean isTrusted(Certificate[] chain);
}
