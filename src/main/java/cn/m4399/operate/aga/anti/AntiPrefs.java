/*
 * Keeps per-key integer counts, which the handler uses for offline seconds per uid, in the private
 * SharedPreferences file "sdk_anti_module". Every method returns 0 or does nothing while SdkCore
 * has no app context.
 */
package cn.m4399.operate.aga.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.SdkCore;

final class AntiPrefs {

    static int getCount(String key) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return 0;
        }
        return sp.getInt(key, 0);
    }

    static void clearAll() {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        sp.edit().clear().apply();
    }

    /**
     * Read-add-write: with 30 stored, adding 45 stores 75. A missing key counts as 0.
     */
    static void addCount(String key, int value) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        value += sp.getInt(key, 0);
        sp.edit().putInt(key, value).apply();
    }

    private static SharedPreferences getPrefs() {
        Context context = SdkCore.getAppContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    static void putCount(String key, int value) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        sp.edit().putInt(key, value).apply();
    }
}
