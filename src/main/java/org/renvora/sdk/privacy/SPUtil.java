/*
 * Writes one value into the private preferences file "xfxsdk". The value's runtime type picks the
 * matching typed setter, and apply saves the change without waiting for the disk write.
 */
package org.renvora.sdk.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The aggregator's preferences.
 */
public class SPUtil {
    private static final String NAME = "xfxsdk";

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, including Double, is stored as its string form, and a null value
            // becomes the text "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
