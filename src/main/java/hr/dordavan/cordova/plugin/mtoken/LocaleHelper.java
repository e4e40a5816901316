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

    private static final String PREFERENCES_NAME = "LocaleHelper";
    private static final String LANGUAGE_KEY = "LANGUAGE";

    private LocaleHelper() {
    }

    /**
     * Returns the context to attach, in the chosen language; with none chosen, the context itself.
     */
    public static Context setLocale(Context context) {
        String language = preferences(context).getString(LANGUAGE_KEY, null);
        return language == null ? context : updateResources(context, language);
    }

    /**
     * Stores and applies a language tag such as "hr"; null forgets the choice and goes back to the
     * device's language.
     */
    public static Context setNewLocale(Context context, String language) {
        preferences(context).edit().putString(LANGUAGE_KEY, language).apply();
        if (language == null) {
            language = Resources.getSystem().getConfiguration().locale.toLanguageTag();
        }
        return updateResources(context, language);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language);
        // KeyboardDialog takes its locale from the default.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
