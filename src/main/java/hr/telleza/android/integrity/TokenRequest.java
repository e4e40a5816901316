package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

/**
 * Input for DskppSession.buildProcessKeyProv: the server XML message, the client credentials and
 * the key length for each OTP type. Client id, password and key lengths are required there.
 */
public final class TokenRequest {

  public final SecureBuffer getMessage() {
    return this.message;
  }

  private SecureBuffer message;
  private KeyLengths authAlgorithmsKeyLength;

  public final void setAuthAlgorithmsKeyLength(KeyLengths keyLengths) {
    this.authAlgorithmsKeyLength = keyLengths;
  }

  public final void setMessage(SecureBuffer message) {
    this.message = message;
  }

  public final SecureBuffer getClientId() {
    return clientId;
  }

  public final void setClientId(SecureBuffer clientId) {
    this.clientId = clientId;
  }

  public final SecureBuffer getPassword() {
    return password;
  }

  public final void setPassword(SecureBuffer password) {
    this.password = password;
  }

  private SecureBuffer clientId;
  private SecureBuffer password;

  public final KeyLengths getAuthAlgorithmsKeyLength() {
    return authAlgorithmsKeyLength;
  }
}
