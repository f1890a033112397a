/*
 * Saves one language code in the app_settings preferences and builds contexts whose resources use
 * that language. wrap(Context) reads the saved code through getLanguage. Reads and writes both
 * pass through normalizeLanguage, so setLanguage stores and getLanguage returns one of the four
 * codes.
 */
package com.teldetro.pos.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Stores the selected app language and applies it to a context.
 * Supported values: th, en, lo and my; anything else falls back to th.
 */
public class LocaleHelper {

    private static final String PREF_NAME = "app_settings";
    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "th";

    public static ContextWrapper wrap(Context context) {
        return wrap(context, getLanguage(context));
    }

    public static ContextWrapper wrap(Context context, String language) {
        String normalized = normalizeLanguage(language);
        Locale locale = new Locale(normalized);
        // This also changes the process-wide default locale, so Locale-dependent formatting
        // elsewhere follows the chosen language.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration baseConfig = resources.getConfiguration();
        // Works on a copy, so on API 24 and up the original context's configuration stays
        // untouched.
        Configuration localizedConfig = new Configuration(baseConfig);

        Context updatedContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localizedConfig.setLocale(locale);
            localizedConfig.setLayoutDirection(locale);
            updatedContext = context.createConfigurationContext(localizedConfig);
        } else {
            // Before API 24 no new context is created; the existing Resources are updated in place
            // and the same context is returned wrapped.
            localizedConfig.locale = locale;
            resources.updateConfiguration(localizedConfig, resources.getDisplayMetrics());
            updatedContext = context;
        }

        return new ContextWrapper(updatedContext);
    }

    public static void setLanguage(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The code is normalized before saving, so "English" is stored as "en"; apply() writes to
        // disk asynchronously.
        prefs.edit().putString(KEY_LANGUAGE, normalizeLanguage(language)).apply();
    }

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return normalizeLanguage(prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
    }

    public static String normalizeLanguage(String language) {
        if (language == null) return DEFAULT_LANGUAGE;
        // For example, " Burmese " trims and lowercases to "burmese" and returns "my"; an empty
        // string or "fr" returns "th".
        String normalized = language.trim().toLowerCase(Locale.US);
        if ("en".equals(normalized) || "english".equals(normalized)) return "en";
        if ("lo".equals(normalized) || "lao".equals(normalized)) return "lo";
        if ("my".equals(normalized) || "myanmar".equals(normalized) || "burmese".equals(normalized)) return "my";
        return DEFAULT_LANGUAGE;
    }
}
