package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

/**
 * A cashier coupon from pay-couponList. Before an order is placed with it, check() locks it on
 * the pay server, which answers the order mark to use; unlock() releases it when the recharge
 * ends unpaid.
 */
public class Coupon {
    private static final String COUPON_LOCK_URL = "https://m.4399api.com/openapiv2/pay-couponLock.html";
    private static final String COUPON_UNLOCK_URL = "https://m.4399api.com/openapiv2/pay-couponUnlock.html";

    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public int type;
    public int iconType;
    public String iconTitle;
    public String typeLabel;
    public String period;
    /* The same amounts as shown on a coupon card: face value and minimum recharge. */
    public int money;
    public int threshold;
    private int useable;

    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        id = json.optString("id");
        name = json.optString("name");
        quota = json.optInt("quota");
        minRecharge = json.optInt("min_recharge");
        type = json.optInt("type");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
        typeLabel = iconTitle;
        period = json.optString("expire_time");
        useable = json.optInt("useable", 1);
        money = quota;
        threshold = minRecharge;
    }

    public boolean isAvailable() {
        return useable == 1;
    }

    /**
     * @return whether this coupon alone pays the whole amount
     */
    public boolean isApplicable(int money) {
        return isAvailable() && money >= minRecharge && quota >= money;
    }

    private JsonMap<String, String> buildParams(String mark, int amount) {
        final JsonMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("coupon_id", id);
        params.put("mark", mark);
        params.put("money", String.valueOf(amount));
        return params;
    }

    /**
     * Locks the coupon for an order of the given mark and amount; the callback gets the mark the
     * order is placed with.
     */
    public void check(String originMark, int assign, final ResultCallback<String> callback) {
        Request.post().setUrl(COUPON_LOCK_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(buildParams(originMark, assign))
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(new Result<>(result, result.getData().getJson().optString("mark")));
                        } else {
                            callback.onResult(new Result<String>(result.getCode() == 200 ? 3 : result.getCode(),
                                    false, result.getMessage()));
                        }
                    }
                });
    }

    public void unlock(String mark, int amount, int status) {
        if (mark == null) {
            return; // never checked for an order, so nothing is locked
        }
        final JsonMap<String, String> params = buildParams(mark, amount);
        params.put("status", String.valueOf(status));
        Request.post().setUrl(COUPON_UNLOCK_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(params)
                .executeAsync();
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{id='" + id + "', name='" + name + "', quota=" + quota + ", minRecharge=" + minRecharge
                + ", type=" + type + ", useable=" + useable + '}';
    }
}
