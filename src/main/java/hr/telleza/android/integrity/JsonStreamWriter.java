/*
 * Writes JSON tokens straight to an OutputStream without building a tree: callers call
 * beginObject, writeKey, writeValue or writeString or writeNumber, and endObject in document
 * order. The state field records the last token so the next key, object or array knows whether a
 * comma must come first. String bodies pass through EscapingOutputStream, while braces, brackets,
 * commas, keys and numbers go to the raw stream; both wrap the same stream, so output stays in
 * call order. Marker prefixes let a string's content be streamed from a file, or from a content
 * URI as base64, instead of held in memory.
 */
package hr.telleza.android.integrity;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * JsonStreamWriter is a convenience class for writing JSON.
 * JsonStreamWriter takes an OutputStream to which it writes the JSON data.
 * It wraps write errors in JsonWriteException, escapes quotes, backslashes and control
 * characters in strings and inserts commas.
 * <p>
 * This version is nonformatting: apart from the space after each key, no whitespace
 * is added between tokens.
 * <p>
 */
public final class JsonStreamWriter {

    /**
     * getBytes() uses the platform charset, but every token here is ASCII, so the bytes are the
     * same in any ASCII-compatible charset.
     */
    private static final byte[] QUOTE = "\"".getBytes();
    private static final byte[] OPEN_BRACE = "{".getBytes();
    private static final byte[] CLOSE_BRACE = "}".getBytes();
    private static final byte[] OPEN_BRACKET = "[".getBytes();
    private static final byte[] CLOSE_BRACKET = "]".getBytes();
    private static final byte[] COMMA = ",".getBytes();
    private static final byte[] COLON_SPACE = ": ".getBytes();
    private static final byte[] NULL_BYTES = "null".getBytes();
    /**
     * Private and never set to true within this class, so buffer stays null and getWritten returns
     * an empty string.
     */
    private boolean debug = false;
    private StringBuilder buffer;
    private Context context;
    // string content is written through escapedOutput, which escapes quotes, backslashes and
    // control characters;
    // json tokens are written to the underlying output stream directly.
    private OutputStream output, escapedOutput;
    /**
     * SimpleDateFormat keeps internal state while formatting, so one writer instance should not be
     * used from several threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS Z", java.util.Locale.US);

    // last token written; decides whether a comma is needed before the next one
    private WriteState state = WriteState.UNKNOWN;

    /**
     * WRITE_COMMA marks a comma written explicitly (between list elements), so beginArray does not
     * add a second one.
     */
    enum WriteState {
        UNKNOWN,
        WRITE_KEY,
        OBJECT_BEGIN,
        OBJECT_END,
        ARRAY_BEGIN,
        ARRAY_END,
        WRITE_STRING,
        WRITE_NUMBER,
        WRITE_BOOL,
        WRITE_NULL,
        WRITE_COMMA
    }

    public JsonStreamWriter(Context ctx, OutputStream output) {
        this(ctx, output, null);
    }

    /**
     * FilterOutputStream turns bulk writes into one write(int) per byte, so escaping also applies
     * to the array writes done through escapedOutput.
     */
    private JsonStreamWriter(Context ctx, OutputStream output, PinningStrategy pinner) {
        this.output = output;
        this.context = ctx;
        this.escapedOutput = new EscapingOutputStream(output);
        if (debug) {
            buffer = new StringBuilder(8192);
        }
    }

    /**
     * Copies the file through the escaping stream in 16384-byte chunks (8 * 2048). Any failure,
     * including a missing file, becomes a JsonWriteException, and the input is closed in finally.
     */
    private void streamFile(File file) throws JsonWriteException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] bb = new byte[8 * 2048];
            int read = 0;
            long total = 0;
            while ((read = in.read(bb)) != -1) {
                escapedOutput.write(bb, 0, read);
                total += read;
            }
            if (debug) {
                buffer.append("[" + file.getPath() + "]");
            }
        } catch (Exception e) {
            if (debug) {
                Log.e("JSONStreamWriter", "Error while streaming file", e);
            }
            throw new JsonWriteException("Error while streaming file", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Raw path for tokens and keys: nothing written here is escaped.
     */
    private void writeBytes(byte[] bb, int off, int len) throws JsonWriteException {
        try {
            if (debug) {
                buffer.append(new String(bb));
            }
            output.write(bb, off, len);
        } catch (IOException e) {
            throw new JsonWriteException("Error while writing bytes.", e);
        }
    }

    private void writeEscapedBytes(byte[] bb, int off, int len) throws JsonWriteException {
        try {
            if (debug) {
                buffer.append(new String(bb));
            }
            escapedOutput.write(bb, off, len);
        } catch (IOException e) {
            throw new JsonWriteException("Error while writing bytes.", e);
        }
    }

    /**
     * Writes a quoted string in one of three ways: plain text escaped byte by byte, a
     * "\0stringcache_" marker whose file is streamed escaped, or a "\0jsonrpc_fileasb64:" marker
     * whose content URI is streamed as base64. The return value is the argument itself, so for the
     * marker forms it is the marker, not the streamed content.
     */
    public final String writeString(String s) throws JsonWriteException {
        writeBytes(QUOTE, 0, QUOTE.length);

        String str = s;
        // "\0jsonrpc_fileasb64:<uri>" streams the content at uri as base64,
        // "\0stringcache_<path>" streams the text in a file, escaped like any string
        if (!str.startsWith("\0jsonrpc_fileasb64:") || context == null) {
            boolean heiop = (s != null) && (s.toString().startsWith("\0stringcache_"));
            if (heiop) {
                // "\0stringcache_" is 13 characters (the \0 plus 12), so substring(13) leaves just
                // the file path.
                String fpath = s != null ? s.toString().substring(13) : null;
                File file = new File(fpath);
                streamFile(file);
            } else {
                byte[] bb = s.toString().getBytes();
                writeEscapedBytes(bb, 0, bb.length);
            }
        } else {
            // "\0jsonrpc_fileasb64:" is 19 characters (the \0 plus 18), so substring(19) leaves
            // just the URI text.
            String fpath = str.substring(19);
            InputStream in = null;
            Base64OutputStream b64out = null;
            try {
                long total = 0;
                in = context.getContentResolver().openInputStream(Uri.parse(fpath));
                // NO_CLOSE makes closing the encoder flush its final block without closing output,
                // so the closing quote can still be written. Base64 goes to the raw stream, since
                // its characters need no escaping.
                b64out = new Base64OutputStream(output, Base64.NO_CLOSE);
                byte[] bb = new byte[8 * 2048];
                int read = 0;
                while ((read = in.read(bb)) != -1) {
                    b64out.write(bb, 0, read);
                    total += read;
                }
                if (debug) {
                    buffer.append("[" + fpath + "]");
                }
            } catch (Exception e) {
                if (debug) {
                    Log.e("JSONStreamWriter", "Error while streaming file", e);
                }
                throw new JsonWriteException("Error while streaming file", e);
            } finally {
                try {
                    if (b64out != null) {
                        in.close();
                        // Closing the encoder emits the last partial block and padding. It must
                        // happen before the closing quote below, or those characters would land
                        // after the quote.
                        b64out.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        writeBytes(QUOTE, 0, QUOTE.length);
        state = WriteState.WRITE_STRING;
        return s.toString();
    }

    /**
     * Sets WRITE_COMMA so that an array which follows does not emit a second comma.
     */
    private void writeComma() throws JsonWriteException {
        writeBytes(COMMA, 0, COMMA.length);
        state = WriteState.WRITE_COMMA;
    }

    /**
     * Accepts only the exact lowercase "true" or "false", which is what Boolean.toString produces.
     * Anything else throws without writing.
     */
    private String writeBool(String s) throws JsonWriteException {
        if (s.equals("true") || s.equals("false")) {
            writeBytes(s.toString().getBytes(), 0, s.length());
            state = WriteState.WRITE_BOOL;
            return s.toString();
        } else throw new JsonWriteException("Received an invalid bool value: " + s);
    }

    /**
     * A comma is skipped when the array opens the document, follows a key or an explicit comma, or
     * is the first item of an object or array. A value or a closed container before it gets a
     * comma first.
     */
    private void beginArray() throws JsonWriteException {
        if (state != WriteState.OBJECT_BEGIN && state != WriteState.WRITE_KEY && state != WriteState.ARRAY_BEGIN && state != WriteState.UNKNOWN
                && state != WriteState.WRITE_COMMA) {
            writeComma();
        }
        writeBytes(OPEN_BRACKET, 0, OPEN_BRACKET.length);
        state = WriteState.ARRAY_BEGIN;
    }

    /**
     * Uses the same state as endObject: both mean a container just closed, so a sibling written
     * next needs a comma.
     */
    private void endArray() throws JsonWriteException {
        writeBytes(CLOSE_BRACKET, 0, CLOSE_BRACKET.length);
        state = WriteState.OBJECT_END;
    }

    /**
     * Dispatches on runtime type. BigDecimal, String, Double, Float and Character are written
     * quoted, so 1.5 comes out as "1.5". Types not listed, such as Integer or Long, are written
     * bare through writeNumber.
     */
    public final Object writeValue(Object object) throws JsonWriteException {
        if (object == null) {
            writeBytes(NULL_BYTES, 0, NULL_BYTES.length);
            state = WriteState.WRITE_NULL;
        } else {
            if (object instanceof ArrayList) {
                ArrayList<?> list = (ArrayList<?>) object;
                beginArray();
                if (list != null) {
                    for (int i = 0; i < list.size(); ++i) {
                        Object value = list.get(i);
                        // Elements are separated here because scalar writes never check state. A
                        // nested list after this comma sees WRITE_COMMA in beginArray and adds
                        // none.
                        if (i != 0) writeComma();
                        writeValue(value);
                    }
                }
                endArray();
            } else if (object instanceof Boolean) {
                writeBool(object.toString());
            } else if (object instanceof BigDecimal
                    || object instanceof String
                    || object instanceof Double
                    || object instanceof Float
                    || object instanceof Character) {
                writeString(object.toString());
            } else if (object instanceof Calendar) {
                Calendar c = (Calendar) object;
                writeString(dateFormat.format(c.getTime()));
            } else if (object instanceof Byte) {
                Byte b = (Byte) object;
                // Integer.toHexString sign-extends a negative byte, so (byte) -1 gives "ffffffff",
                // trimmed to "ff". Small values stay short: (byte) 10 gives "a".
                String s = Integer.toHexString(b);
                if (s.length() > 2) {
                    s = s.substring(s.length() - 2);
                }
                writeString(s);
            } else {
                writeNumber(object.toString());
            }
        }
        return object;
    }

    /**
     * A comma is skipped only when the object opens the document, follows a key, or is the first
     * item of an object or array. Any other previous state gets a comma first.
     */
    public final void beginObject() throws JsonWriteException {
        if (state != WriteState.OBJECT_BEGIN && state != WriteState.ARRAY_BEGIN && state != WriteState.WRITE_KEY && state != WriteState.UNKNOWN) {
            writeComma();
        }
        writeBytes(OPEN_BRACE, 0, OPEN_BRACE.length);
        state = WriteState.OBJECT_BEGIN;
    }

    /**
     * The text is written bare and unchecked, so the caller must pass a valid JSON number.
     */
    public final String writeNumber(String s) throws JsonWriteException {
        byte[] bb = s.toString().getBytes();
        writeBytes(bb, 0, s.length());
        state = WriteState.WRITE_NUMBER;
        return s.toString();
    }

    public final void endObject() throws JsonWriteException {
        writeBytes(CLOSE_BRACE, 0, CLOSE_BRACE.length);
        state = WriteState.OBJECT_END;
    }

    /**
     * Keys go to the raw stream unescaped, so a key must not contain quotes, backslashes or
     * control characters. A comma comes first unless this is the first entry of an object or
     * array.
     */
    public final String writeKey(String s) throws JsonWriteException {
        if (state == WriteState.OBJECT_BEGIN || state == WriteState.ARRAY_BEGIN) {
            // no comma before the first entry
        } else {
            writeComma();
        }
        writeBytes(QUOTE, 0, QUOTE.length);
        byte[] bb = s.toString().getBytes();
        writeBytes(bb, 0, bb.length);
        writeBytes(QUOTE, 0, QUOTE.length);
        writeBytes(COLON_SPACE, 0, COLON_SPACE.length);
        state = WriteState.WRITE_KEY;
        return s.toString();
    }

    /**
     * Closes the underlying stream. escapedOutput wraps that same stream, so it needs no separate
     * close.
     */
    public final void close() throws JsonWriteException {
        try {
            output.close();
        } catch (IOException e) {
            throw new JsonWriteException("Error while closing output stream.", e);
        }
    }

    public final String getWritten() {
        return buffer != null ? buffer.toString() : "";
    }

    static final class EscapingOutputStream extends FilterOutputStream {

        EscapingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public final void write(int oneByte) throws IOException {
            if (oneByte >= 0 && oneByte < 0x20) {
                // Control characters go out as six-character unicode escapes
                out.write(String.format("\\u%04x", oneByte).getBytes());
                return;
            }
            switch (oneByte) {
                case '"':
                case '\\':
                    // Prefixes a backslash, so " becomes \" and \ becomes \\, before the byte
                    // itself is written below.
                    super.write('\\');
                    break;
                default:
            }
            super.write(oneByte);
        }
    }
}
