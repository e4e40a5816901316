/*
 * Mutable record of one provisioned token slot: key usage, OTP algorithm, secret, counter, timing,
 * code length, OCRA suite and an optional PIN policy. Several getters expose fields under other
 * names. Within this class, time, slotId and pinPolicy are read only by toString.
 */
package hr.telleza.android.integrity;

public class TokenRecord {
  
  private String applicationProfileName;
  private KeyUsage keyUsage;
  private OtpType authenticationAlgorithm;
  private byte[] secret;
  /**
   * The boxed fields stay null until they are set.
   */
  private Long time;
  private Long timeInterval;
  private Long movingFactor;
  private Integer codeDigits;
  private String ocraSuite;
  private String slotId;
  
  public final OtpType getOtpType() {
    return authenticationAlgorithm;
  }

  public final void setAuthenticationAlgorithm(OtpType authenticationAlgorithm) {
    this.authenticationAlgorithm = authenticationAlgorithm;
  }

  public final void setKeyUsage(KeyUsage keyUsage) {
    this.keyUsage = keyUsage;
  }

  private SlotPinPolicy pinPolicy;
  
  public final void setPinPolicy(SlotPinPolicy pinPolicy) {
    this.pinPolicy = pinPolicy;
  }

  public final void setCodeDigits(Integer codeDigits) {
    this.codeDigits = codeDigits;
  }

  public final void setMovingFactor(Long movingFactor) {
    this.movingFactor = movingFactor;
  }

  public final void setOcraSuite(String value) {
    ocraSuite = value;
  }

  /**
   * The array is stored by reference, and getSecret returns that same array, so later changes to
   * it by any holder show through.
   */
  public final void setSecret(byte[] value) {
    secret = value;
  }

  public final void setTime(Long value) {
    time = value;
  }

  public final void setApplicationProfileName(String value) {
    applicationProfileName = value;
  }

  public final byte[] getSecret() {
    return secret;
  }

  public final void setTimeInterval(Long value) {
    timeInterval = value;
  }

  public final void setSlotId(String value) {
    slotId = value;
  }

  /**
   * Returns movingFactor. The getters below likewise expose codeDigits as length, ocraSuite as
   * format and applicationProfileName as alias.
   */
  public final Long getCounter() {
    return movingFactor;
  }

  public final Integer getLength() {
    return codeDigits;
  }

  public final String getFormat() {
    return ocraSuite;
  }

  public final Long getTimeInterval() {
    return timeInterval;
  }

  public final String getAlias() {
    return applicationProfileName;
  }

  public final KeyUsage getKeyUsage() {
    return keyUsage;
  }

  /**
   * Lists every field but the secret, which shows only whether it is set. The PIN policy appears
   * through its own toString.
   */
  @Override
  public String toString() {
    // The text is labelled DskppSlot, and string fields are quoted.
    return "DskppSlot{" +
            "slotId='" + slotId + '\'' +
            ", applicationProfileName='" + applicationProfileName + '\'' +
            ", keyUsage=" + keyUsage +
            ", authenticationAlgorithm=" + authenticationAlgorithm +
            ", secret=" + (secret != null ? "<set>" : null) +
            ", time=" + time +
            ", timeInterval=" + timeInterval +
            ", movingFactor=" + movingFactor +
            ", codeDigits=" + codeDigits +
            ", ocraSuite='" + ocraSuite + '\'' +
            ", PINPolicy=" + pinPolicy +
            '}';
  }
}
