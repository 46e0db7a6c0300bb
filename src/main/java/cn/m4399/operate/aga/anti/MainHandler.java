/*
 * Wraps a Handler bound to the main looper, so every posted runnable runs on the main thread
 * whatever thread posts it. It offers immediate, delayed and repeated posts, plus removal of one
 * runnable or of everything pending.
 */
package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;

final class MainHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Despite the name, this schedules a clear 30 ms later that removes every pending callback and
     * message. That includes anything posted during those 30 ms.
     */
    void cancelDelayedClear() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    void postNow(Runnable postWise) {
        handler.post(postWise);
    }

    void postAfter(Runnable postWise, long delay) {
        handler.postDelayed(postWise, delay);
    }

    /**
     * Runs postWise every delay ms, up to times runs. For example, times=3 and delay=1000 runs it
     * at 1 s, 2 s and 3 s. A non-positive times runs nothing, and a non-positive delay runs it
     * once on the next loop, whatever times is. Each step posts a new wrapper, so
     * removePending(postWise) cannot stop the chain; only a full clear can.
     */
    void postRepeated(final Runnable postWise, final long delay, int times) {
        if (times <= 0) return;
        if (delay <= 0) {
            handler.post(postWise);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postWise.run();
                postRepeated(postWise, delay, times - 1);
            }
        }, delay);
    }

    /**
     * Integer.MAX_VALUE repetitions keeps the chain running until the handler's callbacks are
     * cleared.
     */
    void postForever(Runnable postWise, long delay) {
        postRepeated(postWise, delay, Integer.MAX_VALUE);
    }

    /**
     * Removes only runnables posted directly, through postNow or postAfter, as this same object.
     */
    void removePending(Runnable todo) {
        handler.removeCallbacks(todo);
    }

    void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignore) {
        }
    }
}
