/*
 * Queue node that links a subscription to its event. Nodes are recycled through a shared pool
 * capped at 10000 entries, so frequent posts reuse objects. obtain takes the last pooled node or
 * creates one; release clears its references and returns it to the pool.
 */
package cn.m4399.operate.support.xbus;

import java.util.ArrayList;
import java.util.List;

final class PendingPost {
    private final static List<PendingPost> pool = new ArrayList<PendingPost>();

    XEvent event;
    Subscription subscription;
    /**
     * Link to the following node in PendingPostQueue.
     */
    PendingPost next;

    private PendingPost(XEvent event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }

    static PendingPost obtain(Subscription subscription, XEvent event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.event = event;
                pendingPost.subscription = subscription;
                // Clearing next keeps a recycled node from linking into an old list.
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(event, subscription);
    }

    static void release(PendingPost pendingPost) {
        // Callers must read event and subscription before releasing, because they are set to null
        // here.
        pendingPost.event = null;
        pendingPost.subscription = null;
        pendingPost.next = null;
        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                pool.add(pendingPost);
            }
        }
    }
}
