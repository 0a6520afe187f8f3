package com.evsatro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatro.application.RunFastApplication;

/**
 * Device-wide flags, in a preferences file of their own so that logout does not clear them.
 */
public class DeviceConfigUtil {
    private static final String FILE_NAME = "device_config";

    private static SharedPreferences preferences() {
        return RunFastApplication.getAppInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
