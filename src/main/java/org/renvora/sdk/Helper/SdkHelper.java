package org.renvora.sdk.Helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Between the channels and the game engine: manifest meta-data for the channels, and the login
 * results, which go to the engine the game registers with setEngine.
 */
public class SdkHelper {
    private static final String TAG = "xfxsdk";
    private static Engine engine;

    /**
     * The game engine's side: it receives the channel's login results as JSON ({"cid": uid}).
     */
    public interface Engine {
        void onLoginSuccess(String json);

        void onSilenceLoginSuccess(String json);

        void onSilenceLoginFail();
    }

    public static void setEngine(Engine e) {
        engine = e;
    }

    /**
     * A meta-data value of the application in the manifest, as text, or "" when it is missing.
     */
    public static String getMetaDataWithApplication(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void nativeLoginSuccess(String json) {
        Log.v(TAG, "login success " + json);
        if (engine != null) {
            engine.onLoginSuccess(json);
        }
    }

    public static void nativeSilenceLoginSuccess(String json) {
        Log.v(TAG, "silence login success " + json);
        if (engine != null) {
            engine.onSilenceLoginSuccess(json);
        }
    }

    public static void nativeSilenceLoginFail() {
        Log.v(TAG, "silence login fail");
        if (engine != null) {
            engine.onSilenceLoginFail();
        }
    }
}
