/*
 * Last step of the pay chain: deliverResult reports the channel's result to the caller and
 * dismisses loading, then deliverOrder records and delivers the order, so the caller hears the
 * result before history changes.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class RefreshCallback implements ResultCallback<PayStatus> {

    final PayResultCallback payResultCallback;

    RefreshCallback(PayResultCallback payResultCallback) {
        this.payResultCallback = payResultCallback;
    }

    @Override
    public void onResult(final Result<PayStatus> result) {
        // 回调支付结果
        payResultCallback.orderCallback.payHandler.deliverResult(result, payResultCallback.orderCallback.callback);
        // 记录并分发订单
        payResultCallback.orderCallback.payHandler.deliverOrder(payResultCallback.orderCallback.order);
    }
}
