package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class allows verifying if the first certificate of the provided chain has a
 * DER-encoded representation whose digest hex string is contained in the list passed
 * as constructor parameter. If yes, the method call returns TRUE, otherwise - FALSE.
 */
public final class EncodedCertificateChecker implements PinningStrategy  {

  /**
   * Only chain[0] is checked, and an empty or null chain throws instead of returning false.
   * Matching uses SecureBuffer equality, so stored digests must have the exact form HexCodec.toHex
   * gives.
   */
  @Override
  public final boolean isTrusted(
      Certificate[] chain)  {

      boolean success = false;

      try{
          SecureBuffer certDigest = SecureBuffer
              .of(HexCodec.toHex(
                 DigestUtil.digest(chain[0].getEncoded())));
          success = trustedCertificates.contains(certDigest);
      }
      catch (NoSuchAlgorithmException | CertificateEncodingException exc) {
        //Intentionally unhandled
        //success = false in case of exception; that flag is initially set to false
      }

    return success;
  }

  final private List<SecureBuffer> trustedCertificates;

    /**
     * Creates new instance of class. The list of digests is copied.
     *
     * @param digests list of hexadecimal digest strings
     *                of trusted DER-encoded certificates
     */
    public EncodedCertificateChecker(
          List<SecureBuffer> digests)
  {
      // Copied, so later changes to the caller's list have no effect. A null list throws here.
      this.trustedCertificates = new ArrayList<>(digests);
  }

}
