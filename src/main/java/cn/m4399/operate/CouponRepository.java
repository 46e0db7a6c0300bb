/*
 * Fetches the coupons that apply to a payment amount and keeps the latest list in coupons.
 * fetchCoupons posts device params with the user's state and the amount, then lets CouponList
 * parse the reply. It swaps in the new list only on success, so a failed fetch keeps the previous
 * one. findCoupon and hasCoupons read only the usable list, which includes the best coupon when
 * the server names one.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;

public class CouponRepository {
    private static final String COUPON_LIST_URL = "https://m.4399api.com/openapiv2/pay-couponList.html";

    /**
     * Starts as an empty list so findCoupon and hasCoupons work before any fetch.
     */
    public CouponList coupons = new CouponList();

    /**
     * Linear scan that returns the first usable coupon whose id matches. A null id matches a
     * coupon whose id is also null, and no match returns null.
     */
    public Coupon findCoupon(String couponId) {
        for (Coupon coupon : coupons.usableCoupons) {
            if (TextUtils.equals(couponId, coupon.id)) {
                return coupon;
            }
        }
        return null;
    }

    public void fetchCoupons(int realMoney, final ResultCallback<Void> callback) {
        final JsonMap<String, String> deviceParams = SdkProvider.getInstance().getDeviceParams();
        deviceParams.put("state", SdkProvider.getInstance().getUser().state);
        // The amount goes as a decimal string, so 1500 becomes "1500".
        deviceParams.put("money", String.valueOf(realMoney));

        Request.post().setUrl(COUPON_LIST_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(deviceParams)
                .executeTyped(CouponList.class, new ResultCallback<CouponList>() {
                    @Override
                    public void onResult(Result<CouponList> result) {
                        if (result.isSuccess()) {
                            coupons = result.getData();
                        }
                        // The caller is told about both success and failure; on failure coupons
                        // still holds the earlier list.
                        callback.onResult(new Result<>(result));
                    }
                });
    }

    public boolean hasCoupons() {
        return coupons.usableCoupons.size() > 0;
    }

    public CouponList getCoupons() {
        return coupons;
    }

    public static class CouponList implements ResponseParser {
        public List<Coupon> usableCoupons = new ArrayList<>();
        public List<Coupon> unusableCoupons = new ArrayList<>();
        public Coupon bestCoupon;

        /**
         * Success depends only on the body's code field being 200; the HTTP code argument is
         * ignored.
         */
        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject newJson) {
            if (null == newJson) {
                return;
            }
            // The best coupon becomes bestCoupon and is also the first entry of usableCoupons,
            // ahead of the regular and VIP lists.
            JSONObject bestJson = newJson.optJSONObject("best");
            if (bestJson != null) {
                Coupon coupon = new Coupon();
                coupon.fromJson(bestJson);
                bestCoupon = coupon;
                usableCoupons.add(coupon);
            }

            JSONArray usableCouponListJson = newJson.optJSONArray("useAbleList");
            if (usableCouponListJson != null && usableCouponListJson.length() > 0) {
                for (int i = 0; i < usableCouponListJson.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fromJson(usableCouponListJson.optJSONObject(i));
                    usableCoupons.add(coupon);
                }
            }

            JSONArray vipCouponListJson = newJson.optJSONArray("vipUseAbleList");
            if (vipCouponListJson != null && vipCouponListJson.length() > 0) {
                for (int i = 0; i < vipCouponListJson.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fromJson(vipCouponListJson.optJSONObject(i));
                    usableCoupons.add(coupon);
                }
            }

            // Entries from the unusable list never reach usableCoupons, so findCoupon can't return
            // them.
            JSONArray unusableCouponListJson = newJson.optJSONArray("unUseAbleList");
            if (unusableCouponListJson != null && unusableCouponListJson.length() > 0) {
                for (int i = 0; i < unusableCouponListJson.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fromJson(unusableCouponListJson.optJSONObject(i));
                    unusableCoupons.add(coupon);
                }
            }
        }
    }
}
