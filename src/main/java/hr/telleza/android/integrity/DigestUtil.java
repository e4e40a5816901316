package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class used to digest input data
 */
public final class DigestUtil {

    /**
     * Built once at class load and used for every digest, so the stored digests of both checkers
     * must be made with it.
     */
    private static final SecureBuffer digestAlgorithm =
        RandomValueFactory.create().v().T().ap().as().an().r().Z().build();

    /**
     * @param  data       data to be digested
     * @return            digest of data passed, made with the configured algorithm
     * @throws NoSuchAlgorithmException
     *     in case the algorithm is not available
     */
    public static byte[] digest (byte[] data)
            throws NoSuchAlgorithmException {
        // A new MessageDigest per call, so no state is shared between calls or threads.
        return MessageDigest.getInstance(
                digestAlgorithm.toString()).digest(data);
    }
}
