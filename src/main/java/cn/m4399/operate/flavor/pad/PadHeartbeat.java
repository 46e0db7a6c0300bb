/*
 * Periodically posts a usage heartbeat with uid, a fixed duration and the shared game package to a
 * configured URL. setUrl must be called before startHeartbeat, which returns without scheduling on
 * an empty URL. setUid may come later, since each tick reads the current fields.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class PadHeartbeat {
    private static final int HEARTBEAT_INTERVAL = 6;
    private String uid;
    private String url;

    /**
     * A tick is skipped when there is no network, when the URL is empty, or while the keyguard
     * restricts input and no uid is set.
     */
    private boolean shouldSkipHeartbeat(Context context) {
        KeyguardManager m = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean lockScreen = m.inKeyguardRestrictedInputMode();
        return !AppChecker.isNetworkAvailable()
            || (lockScreen && TextUtils.isEmpty(uid))
            || TextUtils.isEmpty(url);
    }

    void setUrl(String url) {
        this.url = url;
    }

    public void startHeartbeat(final Context context) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Each call builds its own single-thread executor, first firing after 6 seconds and then
        // every 6 seconds, which matches the reported duration.
        Executors.newScheduledThreadPool(1)
            .scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (shouldSkipHeartbeat(context)) {
                        return;
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("uid", uid);
                    map.put("duration", String.valueOf(HEARTBEAT_INTERVAL));
                    map.put("packag", PadGameCheck.gamePackage);
                    // report data
                    if (!TextUtils.isEmpty(url)) {
                        Request.post().setUrl(url).addBodyParams(map).executeForResult();
                    }
                }
            }, 6, 6, TimeUnit.SECONDS);
    }

    void setUid(String uid) {
        this.uid = uid;
    }
}
