/*
 * Singleton event bus keyed by integer event ids. Subscription ids are listed per event id in
 * subscriptionIdsByEventId, and the subscriptions themselves are stored by their own id in
 * subscriptionsById. post looks up the ids for event.id, sorts the live subscriptions by priority,
 * and dispatches each by its thread mode. A dispatch either calls the subscriber directly or hands
 * it to the main, background or async poster, which later calls back into deliverPendingPost.
 * Sticky events are cached in eventsById and replayed to subscriptions registered with a sticky
 * tag. Each thread's PostingThreadState queues nested posts and carries the cancel flag.
 */
package cn.m4399.operate.support.xbus;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import cn.m4399.operate.support.SdkCore;

import static cn.m4399.operate.support.SdkCore.logger;

/**
 * Event bus for message dispatching.
 *
 * Simply register an event before using it, then when we post the event, all the subscribers registered will be
 * called, or removed for usage.
 */
public class XBus {
    private static final XBus defaultBus = new XBus();

    /**
     * Holds the last sticky event per event id; each postSticky with the same id replaces it.
     */
    private final Map<Integer, XEvent> eventsById = new ConcurrentHashMap<>();
    private final Map<Integer, Subscription> subscriptionsById = new ConcurrentHashMap<>();
    /**
     * The lists are CopyOnWriteArrayList, so delivery can iterate a snapshot while stale ids are
     * removed or new ones are added.
     */
    private final Map<Integer, List<Integer>> subscriptionIdsByEventId = new ConcurrentHashMap<>();

    /**
     * Shared with the background and async posters, which submit themselves to it.
     */
    final Executor executor;
    private final Poster mainPoster;
    private final Poster backgroundPoster;
    private final Poster asyncPoster;

    /**
     * Each thread gets its own state, so nesting and cancellation are tracked per posting thread.
     */
    private final ThreadLocal<PostingThreadState> postingState = new ThreadLocal<PostingThreadState>() {
        @Override
        protected PostingThreadState initialValue() {
            return new PostingThreadState();
        }
    };

    public static XBus getDefault() {
        return defaultBus;
    }

    private XBus() {
        executor = SdkCore.getExecutor();
        // Main-thread deliveries run in slices of about 10 ms per handler message.
        mainPoster = new HandlerPoster(Looper.getMainLooper(), 10);
        backgroundPoster = new BackgroundPoster();
        asyncPoster = new AsyncPoster();
    }

    /**
     * Runs the callback on the current thread. For a sticky subscription, unsubscribe then removes
     * every subscription of the same subscriber object, not only this one.
     */
    void invokeSubscriber(XEvent event, Subscription subscription) {
        logger.f("[Invoke] {0}, {1}", event, subscription);

        subscription.subscriber.onEvent(event);
        if (subscription.sticky) {
            unsubscribe(subscription.subscriber);
        }
    }

    /**
     * Called by the posters on their own threads. The fields are copied out before release because
     * release sets them to null, and a subscription that is no longer active is skipped.
     */
    void deliverPendingPost(PendingPost pendingPost) {
        XEvent event = pendingPost.event;
        Subscription subscription = pendingPost.subscription;
        PendingPost.release(pendingPost);
        if (subscription.active) {
            invokeSubscriber(event, subscription);
        }
    }

    /**
     * Posts the given event to all the subscribers registered for its id.
     *
     * @param newEvent  The incoming event.
     */
    public void post(@NonNull XEvent newEvent) {
        logger.f("[Post] {0}", newEvent);
        PostingThreadState postingState = this.postingState.get();

        if (postingState == null) {
            return;
        }
        // An event posted from inside a subscriber on the same thread is only appended here. The
        // outer call's loop below delivers it after the current event, in FIFO order.
        List<XEvent> eventQueue = postingState.eventQueue;
        eventQueue.add(newEvent);
        if (!postingState.isPosting) {
            // The main-thread check runs once per outer post and is reused for every event drained
            // in this loop.
            postingState.isMainThread = isMainThread();
            postingState.isPosting = true;
            if (postingState.canceled) {
                logger.f("Internal error. Abort state was not reset");
                return;
            }
            try {
                // An exception that reaches this loop ends it, and events still in the list are
                // handled by this thread's next post.
                while (!eventQueue.isEmpty()) {
                    postSingleEvent(eventQueue.remove(0), postingState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Resetting the flag lets the next post on this thread start a new drain loop.
                postingState.isPosting = false;
                postingState.isMainThread = false;
            }
        }
    }

    /**
     * Special type of event, called a sticky event.
     * After an event is posted, it stays in the scene until someone registers to receive it.
     *
     * The undelivered sticky event should be removed by {@code removeStickyEvent} manually.
     */
    public void postSticky(@NonNull XEvent newEvent) {
        // Sets the flag on the event's tag object, so any other event or registration that uses
        // the same tag object also becomes sticky.
        newEvent.tag.sticky = true;
        synchronized (eventsById) {
            // Caches the event for subscriptions registered later with a sticky tag; post then
            // delivers it to the current subscribers as usual.
            eventsById.put(newEvent.id, newEvent);
        }
        post(newEvent);
    }

    /**
     * Start subscription, the subscriber will receive the posted event afterwards. The subscriber should be
     * unregistered manually by {@code unsubscribe}.
     *
     * @param tag The flag of the event to observe.
     * @param subscriber The subscriber that will consume the event delivered.
     */
    public XBus subscribe(XEventTag tag, Subscriber subscriber) {
        // Creates a subscription with the default options: MAIN thread mode, priority -1, not
        // sticky.
        return registerSubscription(tag, new Subscription(subscriber));
    }

    public XBus registerSubscription(XEventTag tag, Subscription subscription) {
        // Example: a tag with segment 1100 and offset 3 registers under id 1103, the same key that
        // an XEvent with that tag posts to.
        final int eventId = tag.fullId();
        final int subscriptionId = subscription.id;

        synchronized (this) {
            // K-V: Subscription-Id & Subscription
            subscriptionsById.put(subscriptionId, subscription);

            // K-V: Event-Id & Subscriptions
            List<Integer> ids = subscriptionIdsByEventId.get(eventId);
            // Registering the same subscription twice adds its id twice, so each post delivers to
            // it twice.
            if (ids != null) {
                ids.add(subscriptionId);
            } else {
                ids = new CopyOnWriteArrayList<>();
                ids.add(subscriptionId);
                subscriptionIdsByEventId.put(eventId, ids);
            }

            // Any cached event for this id is dispatched right away to the new subscription only,
            // and the registering thread decides between a direct call and a poster.
            if (tag.sticky) {
                deliverStickyEvent(eventId, subscription);
            }
        }

        logger.f("[Register] XEvent{id={0}} {1}, num(XEvent):{2}, num(Subscription): {3}",
                eventId, subscription, subscriptionIdsByEventId.size(), subscriptionsById.size());
        return this;
    }

    /**
     * Marks the subscription sticky, so its subscriber is unsubscribed after the first delivery;
     * only the tag decides whether a cached event is replayed.
     */
    public XBus subscribeSticky(XEventTag tag, Subscriber subscriber) {
        Subscription sticky = new Subscription(subscriber);
        sticky.sticky = true;
        return registerSubscription(tag, sticky);
    }

    /**
     * Works like subscribeSticky but modifies the subscription object passed in by the caller.
     */
    public XBus subscribeStickyWith(XEventTag tag, Subscription subscription) {
        subscription.sticky = true;
        return registerSubscription(tag, subscription);
    }

    /**
     * Remove the specified event from cache.
     *
     * @param event The event that will be disposed.
     */
    public void removeStickyEvent(XEvent event) {
        logger.f("[Remove sticky event] {0}", event);

        // Removing the id list also stops delivery to subscriptions already registered for this
        // event until they register again; the subscriptions themselves stay in subscriptionsById.
        synchronized (this) {
            final int eventId = event.id;
            eventsById.remove(eventId);
            subscriptionIdsByEventId.remove(eventId);
        }
    }

    /**
     * Unregister all the subscriptions of the given subscribers.
     */
    public synchronized XBus unsubscribe(@NonNull Subscriber... subscribers) {
        // Only subscriptionsById is pruned. The ids left in subscriptionIdsByEventId are removed
        // later, when a post finds no subscription for them.
        if (0 == subscribers.length) {
            return this;
        }

        // ConcurrentHashMap allows removal while its entry set is being iterated, and subscribers
        // are matched by identity, not equals.
        for (Map.Entry<Integer, Subscription> sub : subscriptionsById.entrySet()) {
            Subscription s = sub.getValue();
            for (Subscriber subscriber : subscribers) {
                if (subscriber == s.subscriber) {
                    final int subId = s.id;
                    subscriptionsById.remove(subId);
                    logger.f("[Unregister] Remove subscription, id({0}), {1}", subId, subscriber);
                }
            }
        }

        return this;
    }

    /**
     * Logs when no subscription accepted the event; the result has no other effect.
     */
    private void postSingleEvent(XEvent event, PostingThreadState postingState) throws Error {
        boolean subscriptionFound = postToSubscribers(event, postingState);
        if (!subscriptionFound) {
            if (event.tag.sticky) {
                logger.d("Sticky event now mismatch subscriber,  " + event);
            } else {
                logger.d("No subscribers registered for " + event);
            }
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Trigger the execution of all the matched subscribers by posting the incoming event.
     *
     * @param event The incoming event to be delivered.
     * @param posting The state of posting process, created just in time.
     * @return true if the event was delivered to at least one subscription; false otherwise.
     */
    private boolean postToSubscribers(XEvent event, PostingThreadState posting) {
        // A missing list and an emptied list both return false, so nothing is delivered.
        List<Integer> ids = subscriptionIdsByEventId.get(event.id);

        // No subscription(receiver) matched.
        if (null == ids) return false;

        List<Subscription> subscriptions = new ArrayList<>();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so the removal below does not disturb
        // the loop.
        for (Integer id : ids) {
            Subscription subscription = subscriptionsById.get(id);
            // Drop ids whose subscription was already unregistered.
            if (null == subscription) {
                logger.f("Subscription not exist, but it''s id({0}) in SubscriptionsByEid, so remove it", id);
                // ids holds Integer objects, so this removes by value, not by index.
                ids.remove(id);
            } else {
                subscriptions.add(subscription);
            }
        }

        if (subscriptions.isEmpty()) {
            return false;
        }

        // The sort is stable, so subscriptions with equal priority keep their registration order.
        Collections.sort(subscriptions);
        boolean delivered = false;
        for (Subscription s : subscriptions) {
            posting.event = event;
            posting.subscription = s;
            boolean canceled;
            try {
                // Counts as delivered once handed over, even when a poster runs the callback
                // later.
                dispatchByThreadMode(s, event, posting.isMainThread);
                delivered = true;
                // Read before the state is reset below
                canceled = posting.canceled;
            } catch (Exception e) {
                e.printStackTrace();
                canceled = false;
            } finally {
                posting.event = null;
                posting.subscription = null;
                posting.canceled = false;
            }
            // Only cancelEventDelivery, called from a POSTING-mode callback on this thread, sets
            // the flag, so the remaining lower-priority subscriptions are skipped for this event.
            if (canceled) {
                break;
            }
        }
        return delivered;
    }

    private void deliverStickyEvent(int eventId, Subscription sticky) {
        XEvent event = eventsById.get(eventId);
        if (null != event) {
            dispatchByThreadMode(sticky, event, isMainThread());
        }
    }

    /**
     * Example: a MAIN subscription reached from a worker thread is queued to the main looper,
     * while a BACKGROUND subscription reached from a worker thread runs inline.
     */
    private void dispatchByThreadMode(Subscription subscription, XEvent event, boolean isMainThread) {
        switch (subscription.threadMode) {
            case POSTING:
                invokeSubscriber(event, subscription);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(event, subscription);
                } else {
                    mainPoster.enqueue(subscription, event);
                }
                break;
            case MAIN_ORDERED:
                mainPoster.enqueue(subscription, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.enqueue(subscription, event);
                } else {
                    invokeSubscriber(event, subscription);
                }
                break;
            case ASYNC:
                asyncPoster.enqueue(subscription, event);
                break;
            default:
                logger.d("Unknown thread mode: " + subscription.threadMode);
        }
    }

    /**
     * Should only be invoked from subscriber methods.
     */
    public void cancelEventDelivery(XEvent event) {
        // Sets or clears the posting thread's cancel flag, which postToSubscribers reads right
        // after the current dispatch. Any failed check stores false and overwrites an earlier
        // cancel from the same callback.
        PostingThreadState postingState = this.postingState.get();
        if (null == postingState) {
            logger.d("currentPostingThreadState not exist");
            return;
        }

        boolean canceled = false;
        if (!postingState.isPosting) {
            logger.d("This method may only be called from inside event handling methods on the posting thread");
        }
        else if (null == event) {
            logger.d("Event may not be null");
        }
        else if (postingState.event != event) {
            logger.d("Only the currently handled event may be aborted");
        }
        else if (postingState.subscription.threadMode != ThreadMode.POSTING) {
            logger.d("Event handlers may only abort the incoming event");
        } else {
            canceled = true;
        }

        postingState.canceled = canceled;
    }

    /**
     * Logs the subscription ids and the id list of each event while holding the bus lock.
     */
    private synchronized void dump() {
        logger.f("======");
        Set<Integer> ids = subscriptionsById.keySet();
        logger.f("Subscription set: {0}", ids);
        logger.f("SubscriptionByEid: ");
        for (Map.Entry<Integer, List<Integer>> entry : subscriptionIdsByEventId.entrySet()) {
            List<Integer> v = entry.getValue();
            logger.f("\t {0}: {1}", entry.getKey(), Arrays.toString(v.toArray()));
        }
        logger.f("======");
    }

    /**
     * Per-thread posting state: the queued events, whether a drain loop is running and its
     * main-thread status, and the event and subscription being dispatched, which
     * cancelEventDelivery checks.
     */
    static final class PostingThreadState {
        final List<XEvent> eventQueue;
        boolean isMainThread;
        boolean isPosting;
        boolean canceled;
        XEvent event;
        Subscription subscription;

        PostingThreadState() {
            eventQueue = new ArrayList<>();
        }
    }
}
