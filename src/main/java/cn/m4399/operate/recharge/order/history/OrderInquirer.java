/*
 * Queries the pay server again for orders whose result is unknown and reports results to the
 * interceptor. start2 inquires about each pending entry in the store. deliver handles one order:
 * status 0 is reported at once, and any other status is inquired. Inquiry callbacks report only
 * codes 0 and 3, and only while running is true, so after stop() later results are ignored.
 */
package cn.m4399.operate.recharge.order.history;

import java.util.Locale;

import cn.m4399.operate.InquiryTask;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.OrderNotifier;
import cn.m4399.operate.PayApiConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.PayStatusQuery;
import cn.m4399.operate.PrePayTask;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

/**
 * Asks the pay server again about the user's orders whose result was unknown (processing), and
 * hands each order whose result becomes known (paid or failed) to the interceptor.
 */
public class OrderInquirer {
    private final OrderNotifier.OrderInterceptor interceptor;
    /**
     * volatile, so a change made by start2 or stop is seen by callbacks on whatever thread they
     * run.
     */
    private volatile boolean running;

    public OrderInquirer(OrderNotifier.OrderInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void start2() {
        // Set before any query starts, so a callback that arrives quickly is not ignored.
        running = true;
        OrderHistoryStore store = PayManager.getInstance().getLatestOrder();
        if (store != null) {
            for (OrderHistoryStore.Entry entry : store.pending()) {
                // A stored entry has no current status to take an inquiry URL from, so the URL is
                // built from the pay API base and the pay ID.
                inquire(entry.payId, entry.channelId,
                        String.format(Locale.US, "%s?ac=display&porder=%s", PayApiConfig.payUrl, entry.payId));
            }
        }
    }

    public void stop() {
        running = false;
    }

    /**
     * A paid order goes to the interceptor at once; a processing one is asked about again.
     */
    public void deliver(OrderModel order) {
        if (order.getStatus() == 0) {
            // The message passed along is the details text of PayManager's current status.
            interceptor.onOrder(order.getPayId(), 0, PayManager.getInstance().getCurrentStatus().details);
        } else {
            inquire(order.getPayId(), order.getChannelId(), PayManager.getInstance().getCurrentStatus().getInquiryUrl());
        }
    }

    private void inquire(final String payId, String channelId, String inquiryUrl) {
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                PayManager.LOG.verbose("Re-inquiry of {0}: {1}", payId, result);
                // Any other code is only logged here and does not reach the interceptor.
                if (running && (result.getCode() == 0 || result.getCode() == 3)) {
                    interceptor.onOrder(payId, result.getCode(), result.getMessage());
                }
            }
        };
        // Channel "55" is queried by pay ID alone. Other channels use the inquiry URL with a
        // parser chosen by channel ID.
        InquiryTask task = "55".equals(channelId)
                ? new PayStatusQuery(payId, callback)
                : new PrePayTask(inquiryUrl, PayStatusParser.forStatus(channelId), callback);
        task.query();
    }
}
