/*
 * Queues each subscription and event, then submits itself to the bus executor once per enqueue, so
 * each run takes one post and delivers it on an executor thread, and several posts may run at
 * once.
 */
package cn.m4399.operate.support.xbus;

import static cn.m4399.operate.support.SdkCore.logger;

class AsyncPoster implements Runnable, Poster {

    private final PendingPostQueue queue;

    public AsyncPoster() {
        queue = new PendingPostQueue();
    }

    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        queue.enqueue(pendingPost);
        XBus.getDefault().executor.execute(this);
    }

    @Override
    public void run() {
        // Each run pairs with one enqueue, so an empty queue is only logged.
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
            logger.f("No pending post available");
            return;
        }
        XBus.getDefault().deliverPendingPost(pendingPost);
    }
}
