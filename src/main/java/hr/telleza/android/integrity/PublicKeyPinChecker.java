package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This class allows verifying if the Public Key digest string of the chain's first certificate is
 * contained in the list passed as class constructor parameter.
 *
 */
public final class PublicKeyPinChecker implements PinningStrategy {

  /**
   * Only the key of chain[0] is pinned, so a reissued certificate with the same key still matches.
   * An empty chain throws instead of returning false.
   */
  @Override
  public final boolean isTrusted(
      Certificate[] chain)  {

      boolean success = false;
      try {

          SecureBuffer certDigest = SecureBuffer.of(
              HexCodec.
              toHex(DigestUtil.digest(
                      chain[0]
                          .getPublicKey()
                          .getEncoded())));
        success = trustedCertificates.contains(certDigest);
      }
      catch (NoSuchAlgorithmException exc){
        //Intentionally unhandled
        //success = false in case of exception; that flag is initially set to false
      }

    return success;
  }

  final private List<SecureBuffer> trustedCertificates;

    /**
     * @param digests list of hexadecimal digest strings
     *                of trusted DER-encoded public keys
     */
  public PublicKeyPinChecker(
      List<SecureBuffer> digests) {

      // Copy of the caller's list; later edits to that list are not seen.
      this.trustedCertificates = new ArrayList<>(digests);
  }
}
