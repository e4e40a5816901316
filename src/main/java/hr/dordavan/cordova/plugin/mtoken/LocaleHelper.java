package hr.dordavan.cordova.plugin.mtoken;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the language the page chose (changeLocale) and applies it to the plugin's screens.
 */
public final class LocaleHelper {

    private static final String LANGUAGE_KEY = "LANGUAGE";

    private LocaleHelper() {
    }

    /**
     * Returns the context to attach, in the chosen language, and makes that language the default,
     * which KeyboardDialog reads; with none chosen, the context itself.
     */
    public static Context setLocale(Context context) {
        String language = preferences(context).getString(LANGUAGE_KEY, null);
        if (language == null) {
            return context;
        }
        Locale.setDefault(Locale.forLanguageTag(language));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return context.createConfigurationContext(configuration);
    }

    /**
     * Stores a language tag such as "hr" and makes it the default, which KeyboardDialog reads; null
     * goes back to the device's language.
     */
    public static void setNewLocale(Context context, String language) {
        preferences(context).edit().putString(LANGUAGE_KEY, language).apply();
        Locale.setDefault(language == null ? Resources.getSystem().getConfiguration().locale
                : Locale.forLanguageTag(language));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("LocaleHelper", Context.MODE_PRIVATE);
    }
}
