package com.android.democustomer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, such as REDIRECT_URL, the page that a language change leaves open.
 * getString gives null for a key that was never saved.
 */
public final class Prefs {
    public final SharedPreferences preferences;

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public Prefs(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
