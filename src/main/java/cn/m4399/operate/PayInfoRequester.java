/*
 * Posts the device parameters, the user's state and an order amount to the pay-info endpoint and
 * parses the answer into a RechargeResponse. Every request ends in the caller's callback, but only
 * a successful answer replaces the stored response and vipInfo. Until one succeeds, the getters
 * return what an earlier success left, or null before any. refresh and the two VIP getters are
 * aliases over the same shared state.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;

/**
 * Fetches the cashier extras of one order amount: coupon tips, VIP card, gift and the retain
 * ("interrupt") texts. The latest successful answer is kept.
 */
public class PayInfoRequester {
    private static final String PAY_INFO_URL = "https://m.4399api.com/openapiv2/pay-info.html";

    RechargeResponse response;
    RechargeResponse.VipInfo vipInfo;

    public void requestPayInfo(int money, final ResultCallback<RechargeResponse> callback) {
        // state and money are added to the map that getDeviceParams returns, and that map is sent
        // as the body.
        final JsonMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("money", String.valueOf(money));

        Request.post().setUrl(PAY_INFO_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(params)
                .executeTyped(RechargeResponse.class, new ResultCallback<RechargeResponse>() {
                    @Override
                    public void onResult(Result<RechargeResponse> result) {
                        // A failed result leaves the previous response and vipInfo in place, so a
                        // failed refresh keeps the last good answer.
                        if (result.isSuccess()) {
                            response = result.getData();
                            // vipInfo is taken from the same answer, so getVipInfo and getVipData
                            // always match the stored response.
                            vipInfo = response.vipInfo;
                        }
                        // This runs after the fields are updated, so the caller already sees the
                        // new answer through the getters.
                        callback.onResult(result);
                    }
                });
    }

    public void refresh(int money, ResultCallback<RechargeResponse> callback) {
        requestPayInfo(money, callback);
    }

    public RechargeResponse.VipInfo getVipInfo() {
        return vipInfo;
    }

    public RechargeResponse.VipInfo getVipData() {
        return vipInfo;
    }

    public RechargeResponse.CouponInfo getCouponTips() {
        return response.couponInfo;
    }

    /**
     * @return whether the server holds back more coupons than the best one (a delayed coupon)
     */
    public boolean hasMoreCoupons() {
        // This is false before any successful answer, and true only when a delayed coupon with a
        // non-empty id is present.
        return response != null && response.couponInfo.delayed != null
                && !TextUtils.isEmpty(response.couponInfo.delayed.id);
    }
}
