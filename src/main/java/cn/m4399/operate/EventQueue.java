/*
 * Keeps banner notifications in first-in, first-out order in one shared instance, filled by
 * enqueue and drained by poll.
 */
package cn.m4399.operate;

import java.util.LinkedList;
import java.util.Queue;

public class EventQueue {
    private static final EventQueue INSTANCE = new EventQueue();
    private final Queue<BannerNotification> queue = new LinkedList<>();

    public static EventQueue getInstance() {
        return INSTANCE;
    }

    private void offer(BannerNotification bannerNotification) {
        queue.offer(bannerNotification);
    }

    void clear() {
        queue.clear();
    }

    /**
     * Nulls are dropped; others always go to the shared instance's queue, whichever instance
     * receives the call.
     */
    void enqueue(BannerNotification BannerNotification) {
        if (BannerNotification != null) {
            getInstance().offer(BannerNotification);
        }
    }

    /**
     * Returns null once the queue is empty.
     */
    BannerNotification poll() {
        return queue.poll();
    }
}
