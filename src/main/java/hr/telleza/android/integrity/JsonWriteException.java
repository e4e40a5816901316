package hr.telleza.android.integrity;

public final class JsonWriteException extends Exception {
    // @param message The exception's detailed message.
    public JsonWriteException(String message) {
        super(message);
    }
    // @param message The exception's detailed message.
    // @param cause The cause of the exception.
    public JsonWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
