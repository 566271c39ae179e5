/*
 * Maps a stored language word to a Locale and pushes that Locale into the default Locale and into
 * a context's resource configuration. changeLanguage saves the word for a language code and
 * applies it at once. Once callbacks is registered with the Application, it reapplies the stored
 * choice in onActivityCreated for each later activity. A stored word that matches no row falls
 * back to the system locale.
 */
package com.raltanex.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * The app's language: preference "LanguageLocale" (written by UserMainSettingLanguage) holds the
 * word of the choice, "" meaning the system's language.
 */
public class LanguageUtils {

    /** preference word, language, country (as UserMainSettingLanguage passes them) */
    private static final String[][] LANGUAGES = {
            {"ENGLISH", "en", "US"},
            {"CHINESE", "zh", "ZH"},
            {"NORWAY", "nn", "NN"},
            {"GERMEN", "de", "DE"},
            {"ARABIC", "ar", "AR"},
            {"SWEDISH", "sv", "SV"}};

    /** Applies the saved language to each activity as it is created. */
    public static Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Runs for each activity created after registration, so a recreated activity picks up
            // a choice saved by changeLanguage.
            applyLocale(activity, getAppLocale(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Saves and applies a language; null or "" means the system's.
     */
    public static void changeLanguage(Context context, String language, String country) {
        // Example: "de" saves GERMEN. "fr" matches no row, so it saves an empty word; it is still
        // applied now, but later activities fall back to the system locale.
        String word = "";
        for (String[] l : LANGUAGES) {
            if (l[1].equals(language)) {
                word = l[0];
            }
        }
        new SharedPreferencesClass(context).wirte_data("LanguageLocale", word);
        if (language == null || language.isEmpty()) {
            applyLocale(context, getSystemLocale());
        } else {
            // The country passed in is used as given, and it can differ from the country that
            // getAppLocale later takes from LANGUAGES.
            applyLocale(context, new Locale(language, country == null ? "" : country));
        }
    }

    public static Locale getAppLocale(Context context) {
        String word = new SharedPreferencesClass(context).read_data("LanguageLocale");
        for (String[] l : LANGUAGES) {
            if (l[0].equals(word)) {
                return new Locale(l[1], l[2]);
            }
        }
        return getSystemLocale();
    }

    private static Locale getSystemLocale() {
        // Resources.getSystem reflects the device setting, not the app's changed configuration.
        return Resources.getSystem().getConfiguration().locale;
    }

    private static void applyLocale(Context context, Locale locale) {
        // Also sets the JVM default, so Locale-sensitive formatting elsewhere follows the choice.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Changes only this context's resources; views that are already inflated keep their text
        // until recreated.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
