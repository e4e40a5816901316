/*
 * Applies the locale string from the first argument through LocaleHelper.
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import hr.dordavan.cordova.plugin.mtoken.LocaleHelper;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

/**
 * Change locale Request
 */
public class ChangeLocaleRunnable extends RequestRunnable {

    @Override
    public void execute() throws JSONException, IOException {
        String locale = null;
        // A missing or JSON-null first argument leaves locale null, and that null is passed on. A
        // non-string value fails the cast, and run() then reports "Unexpected error".
        if (!args.isNull(0)) {
            locale = (String) args.get(0);
        }

        LocaleHelper.setNewLocale(context, locale);

        Locale.getDefault();

    }
}
