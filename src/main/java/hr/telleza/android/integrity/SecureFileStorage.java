/*
 * Reads, writes, renames and deletes files in the app's private file area through a Context,
 * wrapping I/O failures in TokenException code -1. It also keeps a secret SecureBuffer built from
 * the constructor's characters. Existence checks work by reading the whole file, and renameFile
 * relies on that check before replacing any file already at the target name.
 */
package hr.telleza.android.integrity;

import android.content.Context;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

public class SecureFileStorage {
    private SecureBuffer secret;

    public SecureFileStorage(char[] value) throws TokenException {
        // The secret is converted once here; getSecretChars reads it back through
        // SecureBuffer.getChars.
        secret = SecureBuffer.fromChars(value);
    }

    public void writeFile(final byte[] data,
                          final String path,
                          final Context context) throws TokenException {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // MODE_PRIVATE truncates an existing file of that name rather than appending to it.
            bufferedOutputStream = new BufferedOutputStream(context.openFileOutput(path, Context.MODE_PRIVATE));
            bufferedOutputStream.write(data, 0, data.length);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (Exception ex) {
            throw new TokenException(-1, ex);
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    // Closing again covers the path where write or flush threw. An error from this
                    // close is dropped so that the first failure is the one reported.
                    bufferedOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public boolean renameFile(final String initialPath,
                              final String updatedPath,
                              final Context context) {
        // The check reads the whole source, so an unreadable source counts as missing and the
        // method returns false.
        if (fileExists(initialPath, context)) {
            try {
                File file = context.getFileStreamPath(initialPath);
                // The new name is resolved in the same directory as the source file.
                File renamedFile = new File(file.getParent(), updatedPath);
                if (renamedFile.exists()) {
                    // An existing file with the target name is removed first so the rename can
                    // take its place.
                    context.deleteFile(updatedPath);
                }
                file.renameTo(renamedFile);
                return true;
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    public byte[] readFile(final String path,
                           final Context context) throws TokenException {
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(context.openFileInput(path));
            // available() sizes the buffer and a single read fills it; an empty file yields an
            // empty array.
            byte[] data = new byte[bufferedInputStream.available()];
            bufferedInputStream.read(data, 0, data.length);
            return data;
        } catch (Exception ex) {
            throw new TokenException(-1, ex);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public char[] getSecretChars() throws TokenException {
        return secret.getChars();
    }

    public boolean deleteFile(final String path,
                              final Context context) throws TokenException {
        try {
            // Context.deleteFile returns false when nothing was removed, for example when the file
            // is absent.
            return context.deleteFile(path);
        } catch (Exception ex) {
            throw new TokenException(-1, ex);
        }
    }

    public boolean fileExists(final String path,
                              final Context context) {
        try {
            // The contents are read and discarded, so any failure, not only a missing file, makes
            // the answer false.
            readFile(path, context);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}
