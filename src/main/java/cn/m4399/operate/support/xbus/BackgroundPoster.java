/*
 * Delivers posts one after another on an executor task. enqueue submits the task only when
 * executorActive is false. The task drains the shared queue and waits up to a second for more
 * before it stops. The flag is set and cleared under this object's lock, so a second task is not
 * started while one is still draining.
 */
package cn.m4399.operate.support.xbus;

import static cn.m4399.operate.support.SdkCore.logger;

final class BackgroundPoster implements Runnable, Poster {

    private final PendingPostQueue queue;

    private volatile boolean executorActive;

    public BackgroundPoster() {
        queue = new PendingPostQueue();
    }

    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!executorActive) {
                executorActive = true;
                XBus.getDefault().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        boolean released = false;
        try {
            try {
                while (true) {
                    // Blocks up to 1000 ms, so a burst of events reuses the running task instead
                    // of submitting a new one.
                    PendingPost pendingPost = queue.pollWithTimeout(1000);
                    if (pendingPost == null) {
                        // Polling again under the lock that enqueue holds catches a post that
                        // arrives after the timed poll but before the flag is cleared; without it,
                        // that post would wait for the next enqueue.
                        synchronized (this) {
                            // Check again, this time in synchronized
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                executorActive = false;
                                released = true;
                                return;
                            }
                        }
                    }
                    XBus.getDefault().deliverPendingPost(pendingPost);
                }
            } catch (InterruptedException e) {
                logger.f(Thread.currentThread().getName() + " was interrupted", e);
            }
        } finally {
            // After an interruption or a subscriber exception the flag is still cleared, so the
            // next enqueue starts a new task.
            if (!released) {
                executorActive = false;
            }
        }
    }
}
