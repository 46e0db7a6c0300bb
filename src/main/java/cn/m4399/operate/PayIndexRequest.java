/*
 * Posts the pay-index request for an Order. buildPayParams starts from the device parameters and
 * adds user, order and config fields plus an sdk_sign. requestPayIndex sends these with
 * PayManager's log and parses the reply as JsonResponse. The sign is an MD5 over the account's
 * sign key, "77", money, mark, uid, the URL-encoded nickname and the access token, in that order.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.support.security.DigestUtils;
import cn.m4399.operate.support.security.EncodeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求与网络请求参数配置
 */
class PayIndexRequest {
    private static final String PAY_INDEX_URL = "https://api.example/openapiv2/pay-index.html";

    static Map<String, String> buildPayParams(Order order) {
        SdkProvider sdkProvider = SdkProvider.getInstance();
        UserModel user = sdkProvider.getUser();

        AppConfig serverInfo = sdkProvider.getServerInfo();
        // The order fields are put straight into the map returned by getDeviceParams.
        Map<String, String> params = sdkProvider.getDeviceParams();
        params.put("state", user.state);
        params.put("mark", order.getMark());
        params.put("pay_type", "77");
        params.put("token", user.accessToken);
        // subject is sent only when the commodity is non-empty.
        if (order.hasCommodity()) {
            params.put("subject", order.getCommodity());
        }
        params.put("pay_money", String.valueOf(order.getMoney()));
        // jelock carries the order's support-excess flag as "1" or "0".
        params.put("jelock", order.isSupportExcess() ? "1" : "0");
        String sdkSign = buildSign(user, order, PayManager.getInstance().getAccount().signKey);
        params.put("sdk_sign", sdkSign);
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", serverInfo.payInfo.body);
        return params;
    }

    private static String buildSign(UserModel user, Order order, String skey) {
        String uid = user.uid;
        String nick = user.name;
        try {
            // If encoding fails, the raw nickname is used; UTF-8 is always supported in Java, so
            // this branch does not occur in practice.
            nick = URLEncoder.encode(nick, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder sign = new StringBuilder()
                .append(skey).append("77").append(order.getMoney()).append(order.getMark()).append(uid).append(nick)
                .append(user.accessToken);

        // Only characters 8 to 23 of the hex digest, 16 in all, are kept as the sign.
        return DigestUtils.md5Hex(EncodeUtils.encode(sign)).substring(8, 24);
    }

    void requestPayIndex(Order order, ResultCallback<JsonResponse> callback) {
        Request.post()
                .setUrl(PAY_INDEX_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(buildPayParams(order))
                .executeTyped(JsonResponse.class, callback);
    }
}
