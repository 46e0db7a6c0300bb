/*
 * Reads int and string debug overrides from a private SharedPreferences file, opened through
 * SdkCore's app context on each call.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.SdkCore;

/**
 * Plain preferences holding debug and test overrides; an unset key gives the default.
 */
public class PrefsUtil {
    private static final String PREFS_NAME = "m4399_ope_debug_prefs";

    private static SharedPreferences prefs() {
        // SdkCore must already hold the app context; nothing here writes to the file, so its
        // values are put there elsewhere.
        return SdkCore.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }
}
