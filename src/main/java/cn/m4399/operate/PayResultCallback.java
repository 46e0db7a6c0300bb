/*
 * Third step of the pay chain, receiving the order request result. On success it takes the pay ID
 * from "order", or from "ordernum" when that is empty, and saves the order into the latest order
 * history. It then starts the subclass's doPay with a RefreshCallback. Any failure goes straight
 * to deliverResult.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

class PayResultCallback implements ResultCallback<JsonResponse> {

    final OrderCallback orderCallback;

    PayResultCallback(OrderCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void onResult(final Result<JsonResponse> result) {
        if (result.isSuccess()) {
            // 下单成功，记录当前订单号
            final JSONObject json = result.getData().getJson();

            String encodedPayId = json.optString("order");
            if (TextUtils.isEmpty(encodedPayId)) {
                encodedPayId = json.optString("ordernum");
            }
            orderCallback.order.setPayId(encodedPayId);
            // Saved before doPay, so the order is already in history while the channel runs.
            orderCallback.payHandler.getHistory().save(orderCallback.order);

            orderCallback.payHandler.doPay(orderCallback.activity, json, new RefreshCallback(this));
        } else {
            // 统一将中间任何渠道的失败，直接告知用户
            orderCallback.payHandler.deliverResult(result, orderCallback.callback);
        }
    }
}
