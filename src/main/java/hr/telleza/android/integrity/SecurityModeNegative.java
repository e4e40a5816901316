package hr.telleza.android.integrity;

/**
 * Defines security modes for the client request validation, coded as negative byte values.
 *
 */
@SuppressWarnings({"unused", "EnumeratedConstantNamingConvention"})
public enum SecurityModeNegative implements CipherKind { // use negative codes: 0 to -10
  /** Request processing will be skipped. */
  skip((byte) 0),
  /** No protection will be applied to the request. */
  none((byte) -1),
  withPinWithoutDeviceFingerPrint((byte) -2),
  withPinWithDeviceFingerPrint((byte) -3),
  withPinWithApplicationId((byte) -10),
  withLocalPasswordWithoutDeviceFingerPrint((byte) -4),
  withLocalPasswordWithDeviceFingerPrint((byte) -5),
  rsaPublicDecryption((byte) -6),
  lengthWithLocalPasswordWithoutDeviceFingerprint((byte) -7),
  humanReadableDataWithLocalPasswordWithoutDeviceFingerprint((byte) -8),
  tokenSNWithLocalPasswordWithoutDeviceFingerprint((byte) -9);

  private byte code;
  SecurityModeNegative(byte code) { this.code = code; }

  /**
   * Provides a copy of all existing values.
   * @return SecurityModeNegative values
   */
  public static SecurityModeNegative[] copyValues() { return SecurityModeNegative.values().clone(); }

  @Override public final byte getCode() { return this.code; }
  @Override public final boolean matches(CipherKind match) { return (match != null && match.getCode() == this.code); }
  @Override public final String toString() { return String.valueOf(this.code); }

}
