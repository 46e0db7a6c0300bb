/*
 * One shared main-looper Handler, so tasks posted from any thread run on the UI thread, and remove
 * cancels a pending task by the same Runnable instance.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work later on the main thread.
 */
public class MainThreadHelper {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void remove(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
