/*
 * Static wrapper over one private preferences file, holding a single shared editor. init must run
 * first. Every put applies through that editor at once and writes asynchronously, and every get
 * reads the same file.
 */
package com.evsatro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

public class SharedPreferenceUtil {
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    private static final String FILE_NAME = "runfastpeisong";

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public static String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * The one-argument boolean getter defaults to true, unlike the string getter, which defaults
     * to "".
     */
    public static boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, true);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void putStringSet(String key, Set<String> values) {
        editor.putStringSet(key, values).apply();
    }

    /**
     * A missing key gives an empty, immutable set.
     */
    public static Set<String> getStringSet(String key) {
        return sharedPreferences.getStringSet(key, Collections.<String>emptySet());
    }

    public static void clearValue(String key) {
        editor.remove(key).apply();
    }

    public static void clear() {
        editor.clear().apply();
    }

    /**
     * Wipes every key, then writes the two flags after the clear so they survive it; tokens and
     * aliases stored in this file are gone afterwards.
     */
    public static void logout() {
        SharedPreferenceUtil.clear();
        putBoolean("isone", false);
        putBoolean("havesetphone", true);
    }
}
