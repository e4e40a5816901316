package hr.telleza.android.integrity;

/**
 * Kind of protection applied to a stored attribute, identified by its byte code.
 */
public interface CipherKind {
    byte getCode();

    boolean matches(CipherKind match);
}
