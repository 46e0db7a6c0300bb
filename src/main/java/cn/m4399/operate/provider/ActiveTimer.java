/*
 * Measures foreground time by sampling, every intervalSecs, whether the app is in the foreground.
 * The sample is taken on a single scheduled background thread and posted to a main-looper Handler,
 * so the counters change and listeners run on the main thread. Lifecycle listeners get a launch
 * event on the first start, then a become-active or resign-active event whenever a sample differs
 * from the last one. Tick listeners get every sample together with the accumulated active count
 * and the seconds since construction. Listeners are kept in copy-on-write lists, so a task can
 * remove itself while it is being notified.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActiveTimer {
    private static final int MSG_TICK = 0xff;

    private final Handler handler;
    private final CopyOnWriteArrayList<TickListener> tickListeners;
    private final CopyOnWriteArrayList<LifecycleListener> lifecycleListeners;
    /**
     * This is also the unit added to activeMillis on each tick, and the period of the scheduled
     * task.
     */
    private final long intervalSecs;
    private final long startTime;

    private boolean active;
    private boolean started;
    /**
     * Gains a full interval for each active tick that follows an active tick, and half an interval
     * on each state change. With interval 10 and samples active, active, inactive, active: 10, 20,
     * 25, 30.
     */
    private long activeMillis;
    private ScheduledFuture<?> timerFuture;
    private ScheduledExecutorService timerExecutor;

    private class ActiveMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            boolean currentActive = (Boolean) msg.obj;
            if (currentActive != active) {
                // A state change credits half an interval, since the switch happened at some point
                // between two samples. Integer division means an interval of 5 adds 2.
                activeMillis += (intervalSecs / 2);
                dispatchEvent(currentActive ? LifecycleEvent.APP_DID_BECOME_ACTIVE : LifecycleEvent.APP_WILL_RESIGN_ACTIVE);
                active = currentActive;
            } else if (currentActive) {
                activeMillis += intervalSecs;
            }
            notifyTick(currentActive);
            // Returning false lets the Handler's own handleMessage run afterwards; this Handler
            // was created without overriding it.
            return false;
        }
    }

    private class TickTask implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread. Only the foreground flag is read here, and all state
            // changes are left to the main-thread handler.
            handler.obtainMessage(MSG_TICK, AppUtils.isForegroundCached()).sendToTarget();
        }
    }

    private void dispatchEvent(LifecycleEvent event) {
        for (final LifecycleListener observer : lifecycleListeners) {
            observer.onEvent(event);
        }
    }

    private void notifyTick(boolean active) {
        // Measured from construction, not from start. elapsedRealtime keeps counting while the
        // device sleeps.
        long totalSecs = (SystemClock.elapsedRealtime() - startTime) / 1000;
        for (final TickListener observer : tickListeners) {
            observer.onTick(active, activeMillis, totalSecs, intervalSecs);
        }
    }

    public ActiveTimer(long intervalSecs) {
        handler = new Handler(Looper.getMainLooper(), new ActiveMessageHandler());
        tickListeners = new CopyOnWriteArrayList<>();
        lifecycleListeners = new CopyOnWriteArrayList<>();
        this.intervalSecs = intervalSecs;
        startTime = SystemClock.elapsedRealtime();
    }

    public void cancelTimer() {
        if (timerFuture != null) {
            // cancel(true) interrupts a tick that is running, and shutdownNow stops the executor.
            // started stays true, so a later start call does nothing.
            timerFuture.cancel(true);
        }
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
        }
    }

    public void startNow() {
        start(0);
    }

    public void start(long initialDelaySecs) {
        // start runs only once; repeat calls, including startNow, are ignored.
        if (!started) {
            dispatchEvent(LifecycleEvent.APP_DID_FINISH_LAUNCHING);
            // active is assumed true, so if the first sample is in the background it fires a
            // resign-active event and adds half an interval.
            active = true;
            timerExecutor = Executors.newScheduledThreadPool(1);
            // Both delays are in seconds. scheduleAtFixedRate throws IllegalArgumentException when
            // intervalSecs is zero or negative.
            timerFuture = timerExecutor.scheduleAtFixedRate(new TickTask(),
                    initialDelaySecs, intervalSecs, TimeUnit.SECONDS);
            started = true;
        }
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addTickListener(TickListener listener) {
        tickListeners.add(listener);
    }

    public void removeTickListener(TickListener listener) {
        tickListeners.remove(listener);
    }

    public boolean isActive() {
        return active;
    }

    public interface LifecycleListener {
        void onEvent(LifecycleEvent event);
    }

    public interface TickListener {
        void onTick(boolean active, long activeSecs, long bootedSecs, long intervalSecs);
    }

    public enum LifecycleEvent {
        APP_DID_FINISH_LAUNCHING,
        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE
    }

    /**
     * Base for listeners that compare accumulated active time against a threshold, starting from a
     * given count. cancelTask detaches the task from the SDK's shared timer, so it only works for
     * tasks registered on that timer.
     */
    public abstract static class RelativeConditionTask implements TickListener {
        protected final long threshold;
        protected long activeSecs;

        public RelativeConditionTask(long threshold) {
            this(threshold, 0);
        }

        public RelativeConditionTask(long threshold, long activeSecs) {
            this.threshold = threshold;
            this.activeSecs = activeSecs;
        }

        protected final void cancelTask() {
            SdkProvider.getInstance().getActiveTimer().removeTickListener(this);
        }

        @Override
        @NonNull
        public String toString() {
            return String.format(Locale.CHINA, "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    hashCode(), threshold, activeSecs);
        }
    }

    public abstract static class AbsoluteConditionTask implements TickListener {
        protected final long threshold;

        public AbsoluteConditionTask(long threshold) {
            this.threshold = threshold;
        }

        protected final void cancelTask() {
            SdkProvider.getInstance().getActiveTimer().removeTickListener(this);
        }

        @Override
        @NonNull
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), threshold);
        }
    }

    /**
     * Holds an interval and an elapsed counter for subclasses to update; unlike the other bases it
     * has no cancelTask helper.
     */
    public abstract static class AbsoluteTimeTask implements TickListener {
        protected final long interval;
        protected long elapsed;

        public AbsoluteTimeTask(long interval) {
            this.interval = interval;
        }
    }
}
