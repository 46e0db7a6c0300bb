package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.pad.PadGameCheck;

/**
 * The main class is used to setup SDK.
 */
public class OpeSdk {
    /**
     * Initializes the SDK.
     *
     * @param activity Activity which starts to initialize SDK
     * @param config   The extra configurations delivered to sdk
     * @param callback Notified when initialization finishes
     */
    public static void init(final Activity activity, OperateConfig config,
                            final DoneCallback callback) {
        // Checked before setConfig, so a null callback leaves the configuration unchanged.
        if (callback == null) {
            throw new IllegalArgumentException("OpeInitedListener must not be null");
        }

        OperateCenter.getInstance().setConfig(config);

        // onDone fires whatever the result, and the user passed in is ignored.
        OperateCenter.getInstance().init(activity, new OperateListenerAdapter() {
            @Override
            public void onInitFinished(boolean result, UserInfo user) {
                callback.onDone();
            }
        });

        // Runs once initialize returns, without waiting for onInitFinished.
        PadGameCheck.loadGamePackage(activity);
    }
}
