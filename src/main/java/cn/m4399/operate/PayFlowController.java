/*
 * Builds the order request from the current user, the pay account, the order model and its origin
 * order, then posts it to the configured pay URL with the pay log. Parameters are added in layers:
 * device parameters, then fixed order fields, then order.extra and finally the caller's extra, so
 * each later layer overrides keys of the earlier ones.
 */
package cn.m4399.operate;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

/**
 * Places the order of the current recharge at the pay server. The answer (order number, cashier
 * url and the channel's own fields) goes to the callback; a refusal keeps the server's code.
 */
public class PayFlowController {

    public void pay(FragmentActivity activity, OrderModel order, Map<String, String> extra,
                    final ResultCallback<JsonResponse> callback) {
        final UserModel user = SdkProvider.getInstance().getUser();
        final Order origin = order.origin;
        // Device parameters come first so every order field below can override a clashing key.
        final JsonMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("ac", "order");
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("state", user.state);
        params.put("server", user.server);
        params.put("game_union", PayManager.getInstance().getAccount().gameUnion);
        params.put("mark", order.getMark());
        params.put("money", String.valueOf(origin.getMoney()));
        // money is the origin order's amount; pay_money is what the model computes as payable,
        // which may differ from it.
        params.put("pay_money", String.valueOf(order.payableAmount()));
        params.put("pay_type", order.getChannelId());
        // Sent as empty when there's no coupon, never left out.
        params.put("coupon_id", order.hasCoupon() ? order.getCouponId() : "");
        params.put("subject", order.createPrice().toValue());
        params.put("passthrough", origin.getPassthrough());
        // 1 marks an order that may be overpaid, which PayChannel.toHandyAmount raises to the
        // channel minimum.
        params.put("jelock", origin.isSupportExcess() ? "1" : "0");
        params.putAll(order.extra);
        // The caller's extra goes last and wins, e.g. a pay_type in it replaces the one set from
        // the channel id.
        params.putAll(extra);

        Request.post().setUrl(PayApiConfig.payUrl)
                .setLogging(PayManager.LOG)
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // The server answers HTTP 200 with its own code; only 200 places the order.
                        if (result.isSuccess() && result.getCode() != 200) {
                            // Example: HTTP success with body code 500 becomes a failed Result
                            // carrying 500 and the server message; body code 200 and transport
                            // failures pass through unchanged.
                            callback.onResult(new Result<JsonResponse>(result.getCode(), false, result.getMessage()));
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }
}
