package hr.telleza.android.integrity;

import java.security.cert.Certificate;

/**
 * Pinning strategy for PinningType.NONE: every chain is trusted.
 */
public final class NoPinningChecker implements PinningStrategy {

  @Override
  public final boolean isTrusted(Certificate[] chain) {
    return true;
  }
}
