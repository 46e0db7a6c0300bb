/*
 * One registration of a subscriber with its delivery options. priority orders the subscriptions to
 * the same event, threadMode picks the poster, sticky makes it fire once before its subscriber is
 * unsubscribed, and active decides whether queued posts are still delivered.
 */
package cn.m4399.operate.support.xbus;

import androidx.annotation.NonNull;

public class Subscription implements Comparable<Subscription> {
    Subscriber subscriber;
    int id;
    int priority = -1;
    boolean active;
    boolean sticky;
    ThreadMode threadMode = ThreadMode.MAIN;

    public Subscription(Subscriber subscriber) {
        this.subscriber = subscriber;
        // Ids come from a global counter that starts at 0, so each subscription gets its own key
        // in XBus.
        this.id = EventIds.nextOffset();
        this.active = true;
    }

    /**
     * The negated comparison sorts in descending order: priorities 5 and -1 compare to 1, negated
     * to -1, so the priority 5 subscription is delivered first.
     */
    @Override
    public int compareTo(Subscription other) {
        // Higher priority first.
        return -Integer.compare(priority, other.priority);
    }

    public Subscription setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public Subscription setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    /**
     * Specify the thread mode `MAIN`(default) to handle ui update/display actions.
     *
     * @see ThreadMode
     */
    public Subscription setThreadMode(ThreadMode mode) {
        this.threadMode = mode;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        String str = "Subscription{" +
                "subscriber=" + subscriber +
                ", id=" + id;
        // The default value -1 is left out of the text.
        if (priority > -1) {
            str += ", priority=" + priority;
        }
        if (sticky) {
            str += ", snap=" + sticky;
        }
        return str + ", active=" + active +
                ", threadMode=" + threadMode +
                '}';
    }
}
