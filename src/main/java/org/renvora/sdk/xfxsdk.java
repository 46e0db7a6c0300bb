/*
 * Static entry point for game code. It stores the activity, init callback, privacy flag, channel
 * and plugin in fields of _xfxsdk, and forwards activity lifecycle events to whichever channel or
 * plugin is set, skipping null ones. init or setContext must run before anything that calls
 * getContext. setChannel and setPlugin install an implementation and call its init right away.
 * showMessage builds a modal dialog with one or two buttons.
 */
package org.renvora.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.renvora.sdk.pf.SdkChannel;
import org.renvora.sdk.pf.SdkPlugin;
import org.renvora.sdk.privacy.SPUtil;

public class xfxsdk {
    private static String TAG = "xfxsdk";
    /**
     * Both reward runnables are replaced together by setRewardCallback.
     */
    public static Runnable rewardSuccessCallback;
    public static Runnable rewardFailCallback;
    public static Runnable authSuccessCallback;
    public static Runnable authFailCallback;
    /**
     * Starts as "cocos" until setPlatform replaces it.
     */
    public static String platform = "cocos";

    public static void disablePermission(Context context) {
        SPUtil.put(context, "cache", true);
    }

    public static int getOrientation() {
        // With no stored context this falls back to portrait. Otherwise it returns the activity's
        // requested orientation, which the plugin channel passes into its SDK config.
        if ((Activity) _xfxsdk.main_activity == null) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return ((Activity) _xfxsdk.main_activity).getRequestedOrientation();
        }
    }

    public static Activity getContext() {
        // The stored value is any Context, so a context that is not an Activity causes a
        // ClassCastException here.
        return (Activity) _xfxsdk.main_activity;
    }


    public static void init(Context context, boolean IsCheckPermission, XfxCallback callback, boolean checkAuth) {
        _xfxsdk.main_activity = context;
        _xfxsdk.initCallback = callback;
        _xfxsdk.showPrivacy = IsCheckPermission;

        if (checkAuth) {
            // The check runs on its own thread because Android forbids network calls on the main
            // thread. initSuccess below runs at once and does not wait for the result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String authUrl = "http://auth.sdk-vendor.example/" + ((Activity) _xfxsdk.main_activity).getPackageName() + ".txt";
                        // This static setting applies to every HttpURLConnection in the process. A
                        // redirect reply therefore counts as a non-200 status.
                        HttpURLConnection.setFollowRedirects(false);
                        HttpURLConnection conn = (HttpURLConnection) new URL(authUrl).openConnection();
                        // Only the status code is read, so HEAD avoids downloading a body.
                        conn.setRequestMethod("HEAD");
                        // A non-200 status or any exception clears the plugin, so later onPause
                        // and onResume calls skip it.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            _xfxsdk.plugin = null;
                            android.util.Log.e(TAG, "鉴权失败1");
                        }
                    } catch (Exception e) {
                        _xfxsdk.plugin = null;
                        android.util.Log.e(TAG, "鉴权失败2");
                    }
                }
            }).start();
        }

        _xfxsdk.initSuccess();
    }

    public static void setContext(Context context) {
        _xfxsdk.main_activity = context;
        _xfxsdk.initSuccess();
    }

    /*
    设置渠道
     */
    public static void setChannel(SdkChannel ch) {
        _xfxsdk.channel = ch;
        // A null ch causes a NullPointerException here. The channel is stored before init, so
        // callbacks fired during init can already find it.
        _xfxsdk.channel.init();
    }

    public static void setPlugin(SdkPlugin p) {
        _xfxsdk.plugin = p;
        p.init();
    }

    public static void onSdkSuccess() {
        if (_xfxsdk.initCallback != null) {
            // The callback always gets an empty string as its argument.
            _xfxsdk.initCallback.run("");
        }
    }

    public static void setRewardCallback(Runnable reward_callback, Runnable rewardFail_callback) {
        rewardSuccessCallback = reward_callback;
        rewardFailCallback = rewardFail_callback;
    }

    public static void setPlatform(String platform) {
        xfxsdk.platform = platform;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_xfxsdk.channel != null) {
            _xfxsdk.channel.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onPause() {
        // Pause reaches only the plugin, while stop and destroy reach only the channel.
        if (_xfxsdk.plugin != null) {
            _xfxsdk.plugin.onPause();
        }
    }

    public static void onStop() {
        if (_xfxsdk.channel != null) {
            _xfxsdk.channel.onStop();
        }
    }

    public static void onResume() {
        // On resume the plugin is notified before the channel.
        if (_xfxsdk.plugin != null) {
            _xfxsdk.plugin.onResume();
        }

        if (_xfxsdk.channel != null) {
            _xfxsdk.channel.onResume();
        }
    }

    public static void onDestory() {
        if (_xfxsdk.channel != null) {
            _xfxsdk.channel.onDestory();
        }
    }

    public static void showMessage(String title, String message, String OKTitle, String CancelOKTitle, Runnable success, Runnable fail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        // The dialog cannot be cancelled, so the user must press a button to close it.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(OKTitle, (dialog, which) -> {
            if (success != null)
                success.run();
        });

        // An empty CancelOKTitle gives a single-button dialog, and a null one causes a
        // NullPointerException.
        if (!CancelOKTitle.equals(""))
            builder.setNeutralButton(CancelOKTitle, (dialog, which) -> {
                if (fail != null)
                    fail.run();
            });

        builder.show();
    }
}
