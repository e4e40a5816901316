/*
 * Mutable holder for a slot's PIN policy, filled through setters; within this class the values are
 * read only by toString.
 */
package hr.telleza.android.integrity;

public final class SlotPinPolicy {
  private String pinKeyId;
  private String pinUsageMode;
  /**
   * The boxed Long fields stay null until they are set, and toString then prints null for them.
   */
  private Long maxFailedAttempts;
  private Long maxLength;
  private Long minLength;
  private String pinEncoding;

  public final void setMaxFailedAttempts(Long maxFailedAttempts) {
    this.maxFailedAttempts = maxFailedAttempts;
  }

  public final void setPinKeyId(String pinKeyId) {
    this.pinKeyId = pinKeyId;
  }

  public final void setMaxLength(Long maxLength) {
    this.maxLength = maxLength;
  }

  public final void setPinUsageMode(String pinUsageMode) {
    this.pinUsageMode = pinUsageMode;
  }

  public final void setMinLength(Long minLength) {
    this.minLength = minLength;
  }

  public final void setPinEncoding(String pinEncoding) {
    this.pinEncoding = pinEncoding;
  }

  /**
   * String fields are printed quoted and numbers unquoted, for example pinKeyId='k1', maxLength=8.
   */
  @Override
  public final String toString() {
    return "PINPolicy{" +
            "pinKeyId='" + pinKeyId + '\'' +
            ", pinUsageMode='" + pinUsageMode + '\'' +
            ", maxFailedAttempts=" + maxFailedAttempts +
            ", maxLength=" + maxLength +
            ", minLength=" + minLength +
            ", pinEncoding='" + pinEncoding + '\'' +
            '}';
  }
}
