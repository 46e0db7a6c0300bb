/*
 * Singly linked FIFO of pending posts. Every method locks the queue, and head and tail are either
 * both null or both set.
 */
package cn.m4399.operate.support.xbus;

final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    PendingPostQueue() {
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    /**
     * Waits once, up to the given milliseconds and only when the queue is empty, so it can still
     * return null after the timeout or an early wakeup.
     */
    synchronized PendingPost pollWithTimeout(int maxWaitingTime) throws InterruptedException {
        if (this.head == null) {
            wait(maxWaitingTime);
        }
        return poll();
    }

    synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }

        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else {
            if (head != null) {
                throw new IllegalStateException("Head present, but no tail");
            }
            // On an empty queue the node becomes both head and tail.
            tail = head = pendingPost;
        }
        // Wake up threads waiting in pollWithTimeout
        notifyAll();
    }
}
