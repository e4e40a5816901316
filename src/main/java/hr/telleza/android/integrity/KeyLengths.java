/*
 * Fixed table of key lengths, looked up per OtpType through lengthFor.
 */
package hr.telleza.android.integrity;

/**
 * Per OTP type --  length of key
 */
public final class KeyLengths {
  private int ocraLength = 20;
  private int defaultLength = 20;
  private int hotpLength = 20;
  private int dfeLength = 16;
  private int pinLength = 4;
  private int ocra1Length = 20;
  private int secretLength = 32;

  public final int getSecretLength() {
    return secretLength;
  }

  /**
   * Types without a case of their own get defaultLength (20). PIN gives 4 and DFE gives 16. A null
   * otpType throws NullPointerException at the switch.
   */
  public final int lengthFor(OtpType otpType) {
    switch (otpType) {
      default:
        return defaultLength;
      case HOTP:
        return hotpLength;
      case OCRA:
        return ocraLength;
      case OCRA_1:
        return ocra1Length;
      case PIN:
        return pinLength;
      case DFE:
        return dfeLength;
    }
  }
}
