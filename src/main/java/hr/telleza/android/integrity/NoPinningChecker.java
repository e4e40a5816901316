package hr.telleza.android.integrity;

import java.security.cert.Certificate;

/**
 * Pinning strategy for PinningType.NONE: every chain is trusted.
 */
public final class NoPinningChecker implements ParseOptions {

  @Override
  public final boolean isTrusted(Certificate[] chain) {
    return true;
  }
}
