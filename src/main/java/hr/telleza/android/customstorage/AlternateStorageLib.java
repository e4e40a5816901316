package hr.telleza.android.customstorage;

/**
 * Key-value storage used by the token facade for small values kept outside the token files.
 */
public interface AlternateStorageLib {
    boolean exists(String key);

    boolean loadBoolean(String key);

    byte[] loadData(String key);

    String loadString(String key);

    boolean remove(String key);

    void save(String key, String value);

    void save(String key, boolean value);

    void save(String key, byte[] value);
}
