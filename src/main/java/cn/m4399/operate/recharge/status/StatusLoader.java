/*
 * Sends the status follow-up and coupon-redeem requests as POSTs that carry the device parameters
 * plus the user state. loadStatus also sends the VIP level, the payable amount and the session
 * mark. It caches the parsed StatusData before passing the result on. hasPendingStatus and
 * getStatus read that cache until clearStatus empties it.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.HashMap;

/**
 * Fetching status data from server.
 */
public class StatusLoader {
    private static final String FOLLOW_UP_URL = "https://m.sdk-api.example/openapiv2/pay-followUp.html";
    private static final String COUPON_GET_URL = "https://m.sdk-api.example/openapiv2/gbcoupon-get.html";

    private StatusData status;

    public void loadStatus(final ResultCallback<StatusData> callback) {
        HashMap parameters = SdkProvider.getInstance().getDeviceParams();
        parameters.put("state", SdkProvider.getInstance().getUser().state);
        parameters.put("vip_level", PayManager.getInstance().getWallet().getVipInfo().vipLevel);
        // Concatenating with an empty string sends the amount as its string form.
        parameters.put("money", "" + PayManager.getInstance().getSession().payableAmount());
        parameters.put("mark", PayManager.getInstance().getSession().getMark());

        Request.post().setUrl(FOLLOW_UP_URL).setLogging(PayManager.LOG)
                .addBodyParams(parameters)
                .executeTyped(StatusData.class, new ResultCallback<StatusData>() {
                    @Override
                    public void onResult(Result<StatusData> result) {
                        // The cache is replaced with the result's data whether or not the request
                        // succeeded, and the caller's callback runs only afterwards.
                        status = result.getData();
                        callback.onResult(result);
                    }
                });
    }

    public void redeemCoupon(String cid, ResultCallback<JsonResponse> callback) {
        HashMap parameters = SdkProvider.getInstance().getDeviceParams();
        parameters.put("state", SdkProvider.getInstance().getUser().state);
        // cid identifies the coupon to redeem. The raw JsonResponse goes straight to the caller
        // without being cached.
        parameters.put("cid", cid);

        Request.post().setUrl(COUPON_GET_URL).setLogging(PayManager.LOG)
                .addBodyParams(parameters)
                .executeTyped(JsonResponse.class, callback);
    }

    public boolean hasPendingStatus() {
        // This is false before any load and after clearStatus. Otherwise it follows
        // StatusData.hasVisibleItems.
        return this.status != null && this.status.hasVisibleItems();
    }

    public StatusData getStatus() {
        return status;
    }

    public void clearStatus() {
        status = null;
    }
}
