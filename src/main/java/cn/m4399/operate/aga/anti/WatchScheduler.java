package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.SdkProvider;

class WatchScheduler {

    private static final int DEFAULT_STEP = 5;
    private final MainHandler handler = new MainHandler();
    /**
     * Each tick tells the listener whether the provider is ready; time is counted only when it is.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Pause the listener while the provider is not ready.
            listener.setCancelable(!SdkProvider.getInstance().isReady());
        }
    };
    private final AntiView listener;

    WatchScheduler(AntiView listener) {
        this.listener = listener;
    }

    void cancel() {
        handler.cancelAll();
    }

    /**
     * The 5 s period matches the step AntiManager adds per tick.
     */
    void start() {
        // Ticks once every five seconds
        handler.postForever(tick, 1000 * DEFAULT_STEP);
    }
}
