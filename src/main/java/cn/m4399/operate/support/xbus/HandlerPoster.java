/*
 * Delivers posts on the thread of the given Looper (the main looper in XBus) through Handler
 * messages. enqueue adds to the queue and sends a message only when handlerActive is false,
 * checked under this object's lock. handleMessage drains the queue. Once the time budget given to
 * the constructor is used up, it sends itself a new message and returns, so other work on that
 * looper can run between slices.
 */
package cn.m4399.operate.support.xbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import static cn.m4399.operate.support.SdkCore.logger;

class HandlerPoster extends Handler implements Poster {

    private final PendingPostQueue queue;
    /**
     * Time budget in milliseconds for each message; XBus passes 10.
     */
    private final int maxMillisInLoop;

    private boolean handlerActive;

    public HandlerPoster(Looper looper, int chunkLength) {
        super(looper);
        maxMillisInLoop = chunkLength;
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            // Only the first post after an idle period schedules a message; later posts join the
            // queue that the running handler drains.
            if (!handlerActive) {
                handlerActive = true;
                // Schedule the queued post
                if (!sendMessage(obtainMessage())) {
                    Log.e("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost = queue.poll();
                // The first poll takes no lock. The second poll under the lock makes sure a post
                // enqueued at that moment is not left behind with handlerActive cleared.
                if (pendingPost == null) {
                    synchronized (this) {
                        // Check again, this time in synchronized
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            handlerActive = false;
                            return;
                        }
                    }
                }
                // Do it right now.
                XBus.getDefault().deliverPendingPost(pendingPost);

                long timeInLoop = SystemClock.uptimeMillis() - started;
                // The check runs after each delivery, so one slow subscriber can overrun the
                // budget. Example: with 10 ms, a delivery that ends at 12 ms makes the handler
                // reschedule.
                if (timeInLoop >= maxMillisInLoop) {
                    // Time slice used up, continue in the next message
                    if (!sendMessage(obtainMessage())) {
                        logger.d("X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // Stays true only when a follow-up message was sent. On an empty queue or a subscriber
            // exception it is cleared, so the next enqueue schedules again.
            handlerActive = rescheduled;
        }
    }
}
