/*
 * Second step of the pay chain, receiving the coupon check result. A failure ends the payment
 * through deliverResult. On success the returned mark is stored on the order and requestPay places
 * it, with this object wrapped in PayResultCallback so later steps can reach the handler, order,
 * activity and caller's callback.
 */
package cn.m4399.operate;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class OrderCallback implements ResultCallback<String> {

    final BasePayHandler payHandler;
    final OrderModel order;
    final FragmentActivity activity;
    final ResultCallback callback;

    OrderCallback(BasePayHandler payHandler, OrderModel order, FragmentActivity activity, ResultCallback callback) {
        this.payHandler = payHandler;
        this.order = order;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(final Result<String> result) {
        if (!result.isSuccess()) {
            // 券错误等异常，立即终止
            payHandler.deliverResult(result, callback);
            return;
        }

        order.setMark(result.getData());
        payHandler.requestPay(activity, order, new PayResultCallback(this));
    }
}
