/*
 * Implements AlternateStorageLib over one private SharedPreferences file, whose name is built once
 * at class load by a RandomValueFactory call chain. Strings and booleans are stored as they are,
 * and byte arrays as Base64 text under the same keys. Every write goes through commit, so it
 * finishes before the method returns.
 */
package hr.telleza.android.customstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;

public final class CustomDataStorage
implements
AlternateStorageLib {
    private static String preferencesName;
    private final SharedPreferences preferences;

    static {
        // Runs once per process before any constructor, so every instance opens the same
        // preferences file.
        preferencesName = RandomValueFactory.create().d().K().l().s().ac().ai().c().m().s().m().v().s().ac().k().m().V().ag().U().k().ag().j().l().b().toString();
    }

    public CustomDataStorage(Context context) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static String getVersion() {
        return "1.0";
    }

    @Override
    public final boolean exists(String key) {
        return this.preferences.contains(key);
    }

    @Override
    public final boolean loadBoolean(String key) {
        // Returns false both for a stored false and for a missing key; use exists to tell the two
        // apart.
        return this.preferences.getBoolean(key, false);
    }

    @Override
    public final byte[] loadData(String key) {
        String encoded = this.preferences.getString(key, null);
        // Reverses save(String, byte[]): a missing key yields null, and otherwise the stored
        // Base64 text is decoded with the same DEFAULT flags.
        return encoded != null ? Base64.decode(encoded, Base64.DEFAULT) : null;
    }

    @Override
    public final String loadString(String key) {
        return this.preferences.getString(key, null);
    }

    @Override
    public final boolean remove(String key) {
        // Returns true whenever the edit does not throw, including when the key was never present.
        try {
            this.preferences.edit().remove(key).commit();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    @Override
    public final void save(String key, String value) {
        this.preferences.edit().putString(key, value).commit();
    }

    @Override
    public final void save(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public final void save(String key, byte[] value) {
        // Shares its key space with save(String, String), so loadString on this key returns the
        // Base64 text rather than the raw bytes.
        this.preferences.edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT)).commit();
    }
}
