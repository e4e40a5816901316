package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureString;

/**
 * Input for CipherSession.buildProcessKeyProv: the server XML message, the client credentials and
 * the key length for each OTP type. Client id, password and key lengths are required there.
 */
public final class TokenRequest {

  public final SecureString getMessage() {
    return this.message;
  }

  private SecureString message;
  private ProtocolOptions authAlgorithmsKeyLength;

  public final void setAuthAlgorithmsKeyLength(ProtocolOptions protocolOptions) {
    this.authAlgorithmsKeyLength = protocolOptions;
  }

  public final void setMessage(SecureString message) {
    this.message = message;
  }

  public final SecureString getClientId() {
    return clientId;
  }

  public final void setClientId(SecureString clientId) {
    this.clientId = clientId;
  }

  public final SecureString getPassword() {
    return password;
  }

  public final void setPassword(SecureString password) {
    this.password = password;
  }

  private SecureString clientId;
  private SecureString password;

  public final ProtocolOptions getAuthAlgorithmsKeyLength() {
    return authAlgorithmsKeyLength;
  }
}
