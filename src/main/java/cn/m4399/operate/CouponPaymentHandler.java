package cn.m4399.operate;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

/**
 * Pays an order that its coupon covers in full: the order is placed with the chosen pay type and
 * no outside payment follows; its status is then asked from the pay server.
 */
class CouponPaymentHandler extends BasePayHandler {
    private String payType;

    void setPayType(String payType) {
        this.payType = payType;
    }

    @Override
    protected Map<String, String> extraParams() {
        Map<String, String> params = super.extraParams();
        params.put("pay_type", payType);
        return params;
    }

    @Override
    protected boolean isValidOrder(JSONObject order) {
        return order.optString("order").length() > 0 || order.optString(ORDER_NUM_KEY).length() > 0;
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject order, final ResultCallback<PayStatus> callback) {
        fetchOrderInfo(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                callback.onResult(buildResult(result));
            }
        });
    }
}
