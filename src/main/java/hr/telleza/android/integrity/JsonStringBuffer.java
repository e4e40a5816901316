package hr.telleza.android.integrity;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects text in memory up to 2048 characters. It then moves the text to a new file in the
 * context cache directory and keeps appending there.
 */
public final class JsonStringBuffer {
  private int bufferLimit;
  private Context context;
  private StringBuilder buffer;

  private OutputStream output;
  private File cacheFile;

  public JsonStringBuffer(Context context, int maxMemoryJsonSize) {
    this.context = context;
    bufferLimit = 2048;
    buffer = new StringBuilder(bufferLimit);
  }

  private void spillToFile() {
    String tmp = String.valueOf(System.currentTimeMillis());

    cacheFile = new File(context.getCacheDir(), tmp);
    // Appends underscores to the timestamp name until no existing file matches, so two spills in
    // the same millisecond get distinct files.
    while (cacheFile.exists()) {
      cacheFile = new File(context.getCacheDir(), (tmp += "_"));
    }

    try {
      output = new BufferedOutputStream(new FileOutputStream(cacheFile));
      output.write(buffer.toString().getBytes());
      buffer = null;
    } catch (Exception e) {
      // ignore
    }
  }

  public final JsonStringBuffer append(char value) {
    if (output != null) {
      try {
        output.write(String.valueOf(value).getBytes());
      } catch (IOException e) {
        // ignored
      }
    } else {
      buffer.append(value);
      // Spilling needs a context. With a null context, everything stays in memory.
      if (buffer.length() >= bufferLimit && this.context != null) {
        spillToFile();
      }
    }
    return this;
  }

  public final JsonStringBuffer append(String value) {
    if (output != null) {
      try {
        output.write(value.getBytes());
      } catch (IOException e) {
        // ignored
      }
    } else {
      buffer.append(value);
      if (buffer.length() >= bufferLimit && this.context != null) {
        spillToFile();
      }
    }
    return this;
  }

  @Override
  public final String toString() {
    if (output != null) {
      try {
        output.flush();
      } catch (Exception e) {
        // ignore
      }
    }

    // The file is flushed first so that its contents are complete, and later appends go on into
    // it. Once spilled, the result is a marker made of a NUL character, "stringcache_" and the
    // file path, not the text itself.
    return cacheFile != null ? (((char) 0) + "stringcache_" + cacheFile.getPath()) : buffer.toString();
  }
}
