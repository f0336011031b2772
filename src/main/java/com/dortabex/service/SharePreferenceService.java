/*
 * Keeps one shared preferences handle in a static field and routes every read and write through
 * it. Readers return "" or false for missing keys, and the write helpers commit immediately.
 */
package com.dortabex.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper over the private "DortaBex" preferences file. initialize must be called before
 * any other method.
 */
public class SharePreferenceService {
    private static SharedPreferences mPreference = null;

    public static void initialize(Context context) {
        mPreference = context.getSharedPreferences("DortaBex", Context.MODE_PRIVATE);
    }

    /**
     * The returned editor saves nothing until the caller commits or applies it.
     */
    public static SharedPreferences.Editor obtainEditor() {
        return mPreference.edit();
    }

    public static void writePreference(String key, String value) {
        mPreference.edit().putString(key, value).commit();
    }

    public static String readStringForKey(String key) {
        return mPreference.getString(key, "");
    }

    public static void writePreference(String key, Boolean value) {
        mPreference.edit().putBoolean(key, value).commit();
    }

    /**
     * The result is autoboxed, and SessionManager unboxes it straight into primitive fields.
     */
    public static Boolean readBooleanForKey(String key) {
        return mPreference.getBoolean(key, false);
    }
}
