/*
 * Stream pair for one exchange: openOutputStream for the request, openInputStream for the reply.
 */
package hr.telleza.android.integrity;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Communication transport abstraction
 */
public interface Transport {
  OutputStream openOutputStream() throws JsonWriteException, TransportException;

  InputStream openInputStream() throws JsonWriteException;
}
