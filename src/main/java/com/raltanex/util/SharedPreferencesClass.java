package com.raltanex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, one preferences file. The constructor only keeps the context, because
 * some activities create this in field initializers, before their context is attached.
 */
public class SharedPreferencesClass {

    private static final String NAME = "data";

    private Context context;

    public SharedPreferencesClass(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a key never written.
     */
    public String read_data(String key) {
        return getPreferences().getString(key, "");
    }

    public void wirte_data(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }
}
