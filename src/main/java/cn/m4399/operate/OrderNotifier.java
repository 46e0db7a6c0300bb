package cn.m4399.operate;

/**
 * Hands on the orders whose pay result is known, from a recharge or from the background
 * re-inquiry of the user's unfinished orders.
 */
public final class OrderNotifier {

    /**
     * Receives an order whose pay result is known.
     */
    public interface OrderInterceptor {
        void onOrder(String payId, int code, String message);
    }

    /**
     * Records each delivered result in the current user's order history.
     */
    static final OrderInterceptor HISTORY = new OrderInterceptor() {
        @Override
        public void onOrder(String payId, int code, String message) {
            PayManager.LOG.verbose("Order delivered: {0}, {1}, {2}", payId, code, message);
            if (PayManager.getInstance().getLatestOrder() != null) {
                PayManager.getInstance().getLatestOrder().updateStatus(payId, code);
            }
        }
    };

    private OrderNotifier() {
    }
}
