package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pause on it's paused, resume on it's resumed.
 */
public class WebViewActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final AlWebView webView;
    private final Set<Activity> activities;

    public WebViewActivityTracker(@NonNull Application application, @NonNull AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // Weak keys keep tracked activities from being held alive. Collected activities drop out
        // of the set.
        this.activities = Collections.newSetFromMap(new WeakHashMap<>());
    }

    /**
     * Callbacks arrive only between register and unregister. track alone has no effect until then.
     */
    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void track(@NonNull Activity activity) {
        activities.add(activity);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void untrack(@NonNull Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }


    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Events from untracked activities are ignored. Only tracked ones resume or pause the
        // shared web view.
        if (activities.contains(activity)) {
            webView.resumeWebView();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activities.contains(activity)) {
            webView.pauseWebView();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
