package com.fenmetia.so;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's chosen language. It is kept in prefs of its own, not in CYPHER_DATA, so that signing out
 * (which clears CYPHER_DATA) keeps the language.
 */
public class LocaleHelper {

    private static final String PREFS = "LOCALE_HELPER";
    private static final String LANGUAGE = "language";

    /** The saved language code, or "" when none was chosen yet. */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LANGUAGE, "");
    }

    /** Saves the language and applies it to the context's resources. */
    public static Context setLocale(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(LANGUAGE, language);
        editor.commit();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
