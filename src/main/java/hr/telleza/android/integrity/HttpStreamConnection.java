/*
 * Sends a JSON POST to a fixed URL and returns the response body as a stream. openOutputStream
 * checks for an active network, opens and configures the connection, applies the caller's headers
 * and, if a pinner is given, checks the server certificates. It then returns the request body
 * stream and stores the connection in a field. openInputStream reads that field, so it must follow
 * openOutputStream. It wraps the response in HttpResponseStream, whose close also disconnects.
 */
package hr.telleza.android.integrity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP (and HTTPS) implementation of the Transport interface
 */
public final class HttpStreamConnection implements Transport {
  public static final class Header {
    final String name;
    final String value;

    public Header(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Set on each attempt of openOutputStream and read by openInputStream; it is null before the
   * first attempt.
   */
  private HttpURLConnection connection;
  private final PinningStrategy pinner;
  private final List<Header> headers;
  private final String url;
  private final Context context;

  /**
   * headers must be non-null, since every header is applied on each attempt. A null pinner
   * skips the certificate check.
   */
  public HttpStreamConnection(Context context, String url, List<Header> headers, PinningStrategy pinner) {
    this.context = context;
    this.url = url;
    this.headers = headers;
    this.pinner = pinner;
  }

  @Override
  public OutputStream openOutputStream() throws JsonWriteException, TransportException {
    int tries = 10;
    IOException ioException = null;
    ConnectivityManager cm = ConnectivityManager.class.cast(context.getSystemService(Context.CONNECTIVITY_SERVICE));
    NetworkInfo networkInfo = null;

    if (cm != null) {
      networkInfo = cm.getActiveNetworkInfo();
    }

    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
      throw new JsonWriteException("Please check your Internet connection.");
    }

    // Post-decrement runs the body ten times, with tries going from 10 down to 1. After the tenth
    // failed getOutputStream the loop ends, and the last IOException becomes the cause.
    while (tries-- > 0) {
      try {
        // This is a JVM-wide system property visible to all code in the process, not a setting of
        // this connection alone.
        System.setProperty("http.keepAlive", "false");
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "Close");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body streams without a known
        // length.
        connection.setChunkedStreamingMode(0);
        connection.setUseCaches(false);
        // The connect timeout is 18 000 ms; no read timeout is set here.
        connection.setConnectTimeout(1000 * 18);

        // Applied after the fixed properties, so a caller header with the same name, such as
        // Content-Type, replaces the value set above.
        for (Header header : this.headers) {
          connection.setRequestProperty(header.name, header.value);
        }
        connection.connect();

        // Certificates are checked after connect and before any body is written.
        if (connection instanceof HttpsURLConnection && pinner != null &&
                !pinner.isTrusted(((HttpsURLConnection) connection).getServerCertificates())) {
          connection.disconnect();
          throw new TransportException();
        }
      } catch (TransportException e) {
        throw e;
      } catch (Exception e) {
        throw new JsonWriteException("Unable to execute request-response exchange.", e);
      }
      // Only this step is retried: on IOException the connection is dropped, and the next pass
      // opens a new one.
      try {
        return connection.getOutputStream();
      } catch (IOException e) {
        if (connection != null) {
          connection.disconnect();
        }
        ioException = e;
      }
    }
    throw new JsonWriteException("Error opening output stream.", ioException);
  }

  @Override
  public InputStream openInputStream() throws JsonWriteException {
    try {
      // getResponseCode completes the request and reads the status. Any code other than 200 fails
      // with the code and the server's message, for example "404 - Not Found".
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new JsonWriteException(code + " - " + connection.getResponseMessage());
      }
    } catch (IOException e) {
      throw new JsonWriteException(e.getMessage(), e);
    }

    try {
      return new HttpResponseStream(connection, connection.getInputStream());
    } catch (Throwable e) {
      throw new JsonWriteException("Error obtaining result stream.", e);
    }
  }

  /**
   * Wrap of the InputStream that is obtained from the HttpURLConnection,
   * used to automatically disconnect connection with close of input stream.
   */
  static final class HttpResponseStream extends InputStream {
    private HttpURLConnection connection;
    private InputStream stream;

    HttpResponseStream(HttpURLConnection httpURLConnection, InputStream inputStream) {
      connection = httpURLConnection;
      stream = inputStream;
    }

    @Override
    public final int available() throws IOException {
      return stream.available();
    }

    /**
     * If stream.close throws, disconnect is not reached.
     */
    @Override
    public final void close() throws IOException {
      stream.close();
      connection.disconnect();
    }

    @Override
    public final void mark(int readlimit) {
      stream.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
      return stream.markSupported();
    }

    @Override
    public final int read() throws IOException {
      return stream.read();
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
      return stream.read(buffer);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
      return stream.read(buffer, offset, length);
    }

    @Override
    public final synchronized void reset() throws IOException {
      stream.reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
      return stream.skip(byteCount);
    }
  }
}
