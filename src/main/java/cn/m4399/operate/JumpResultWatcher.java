/*
 * Watches a host activity's lifecycle once to report whether a jump away from it happened. watch
 * registers application-wide callbacks. If the host stops first, the callback gets code 0 and an
 * event marked jumpResult success is reported. If the host resumes first, the watcher removes
 * itself without reporting.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;

/**
 * 返回上报跳转结果
 *
 */
class JumpResultWatcher {
    /**
     * A stop of the host activity after registration counts as a successful jump. The watcher removes itself
     * when the host activity resumes or stops.
     */
    static void watch(final Activity host, final OperateCallback callback, final JSONObject object) {
        ActivityLifecycleCallbacks jumpLifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                super.onActivityResumed(activity);
                // Events from other activities are ignored; only the host's own resume ends the
                // watch.
                if (host == activity) host.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // report jump callback
                super.onActivityStopped(host);
                if (host != activity) return;
                // The callback fires before the report is built, so a JSON error still leaves the
                // caller notified.
                callback.onResult(0, "success");

                try {
                    // put changes the caller's JSONObject itself, so the caller can see the added
                    // key.
                    object.put("jumpResult", "success");
                    EventReporter.reportWithExtend(203, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (host == activity) {
                    host.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        host.getApplication().registerActivityLifecycleCallbacks(jumpLifecycleCallbacks);
    }
}
