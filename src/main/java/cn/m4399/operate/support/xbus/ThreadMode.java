package cn.m4399.operate.support.xbus;

/**
 * Picked per subscription. XBus.dispatchByThreadMode maps each mode to direct invocation, the
 * main-thread poster, one serial background worker, or one executor task per event.
 */
public enum ThreadMode {
    /**
     * Subscriber will be called in the same thread, which is posting the event.
     */
    POSTING,

    /**
     * Subscriber will be called in the main thread.
     * If the posting thread is the main thread, it is invoked directly,
     * otherwise the event is queued to the main thread.
     */
    MAIN,

    /**
     * Same as `MAIN`, but the event is always queued to the main thread,
     * so the execution follows the queue order.
     */
    MAIN_ORDERED,

    /**
     * Subscriber will be called in a background thread. If posting thread is not the main thread, subscriber will
     * be called in the same background thread, otherwise do it in a separate background thread.
     */
    BACKGROUND,

    /**
     * Subscriber will be called in a separate background thread, which is always async from the posting thread.
     */
    ASYNC
}
