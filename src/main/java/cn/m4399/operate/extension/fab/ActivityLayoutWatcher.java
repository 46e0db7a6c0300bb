/*
 * Watches one activity's lifecycle and the laid-out size of its content view, and forwards both to
 * a WindowCallback. The constructor attaches the layout listener at once, but layout events are
 * dropped until register() supplies a callback. register() also adds the lifecycle callbacks on
 * the Application, and unregister() removes the callback and both listeners. Lifecycle events from
 * other activities are filtered out by identity. A stop reports the view hidden and arms
 * pendingResume so that the next resume reports it visible again; a destroy notifies the callback
 * and then unregisters.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarInsetHelper;

class ActivityLayoutWatcher implements Application.ActivityLifecycleCallbacks,
        View.OnLayoutChangeListener {
    private WindowCallback callback;
    private final Activity activity;

    private final View contentView;

    /**
     * Guards register() and unregister() so that repeated calls neither add listeners twice nor
     * remove them twice.
     */
    private boolean registered;
    /**
     * Set on stop and cleared on the first later resume, so a resume that follows no stop does not
     * report a visibility change.
     */
    private boolean pendingResume;

    ActivityLayoutWatcher(Activity activity) {
        this.activity = activity;
        this.contentView = activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    void unregister() {
        if (!registered) return;

        this.registered = false;
        this.callback = null;
        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    void register(WindowCallback callback) {
        if (registered) {
            return;
        }
        this.callback = callback;
        this.registered = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The Application delivers events for every activity, so only the watched instance is
        // handled; unregistering after the callback stops further events from this dead activity.
        if (null == callback || activity != this.activity) return;

        callback.onDestroyed(activity);
        unregister();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!pendingResume || null == callback || activity != this.activity) return;

        pendingResume = false;
        callback.onVisibilityChanged(true, true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (null == callback || activity != this.activity) return;

        callback.onStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (null == callback || activity != this.activity) return;

        // hide float ball while the watched activity is stopped
        callback.onVisibilityChanged(false, true);
        // Armed after the hide, so onActivityResumed can pair the hide with a show.
        pendingResume = true;
        callback.onStopped(activity);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A finishing activity may still lay out, and its size is not forwarded.
        if (null == callback || activity.isFinishing()) return;

        // The branch on getLongSide() picks between the size taken from the view's bounds and the
        // raw right and bottom edges. For example, left=100 and right=1180 send 1080 when it is
        // zero and 1180 otherwise.
        if (StatusBarInsetHelper.getLongSide() == 0) {
            callback.onSizeChanged(right - left, bottom - top);
        } else {
            callback.onSizeChanged(right, bottom);
        }
    }

    interface WindowCallback extends SizeCallback {
        void onStopped(Activity activity);

        void onVisibilityChanged(boolean visible, boolean fromAction);

        void onStarted(Activity activity);

        void onDestroyed(Activity activity);
    }

    interface SizeCallback {
        void onSizeChanged(int w, int h);
    }
}
