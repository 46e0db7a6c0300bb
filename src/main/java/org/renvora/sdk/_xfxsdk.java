package org.renvora.sdk;

import android.content.Context;
import android.util.Log;

import org.renvora.sdk.pf.SdkChannel;
import org.renvora.sdk.pf.SdkPlugin;

/**
 * The aggregator's state: the game's activity, its init callback, the privacy-check flag, and the
 * channel and plugin that xfxsdk forwards the game's calls to.
 */
public class _xfxsdk {
    public static Context main_activity;
    public static XfxCallback initCallback;
    public static boolean showPrivacy;
    public static SdkPlugin plugin;
    public static SdkChannel channel;

    /**
     * The aggregator holds its activity: the game hears that through its init callback.
     */
    public static void initSuccess() {
        Log.v("xfxsdk", "init success");
        xfxsdk.onSdkSuccess();
    }
}
