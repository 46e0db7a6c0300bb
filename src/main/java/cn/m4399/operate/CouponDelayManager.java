package cn.m4399.operate;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * The coupon state that coupon pages share: how each coupon was last shown ("&lt;uid&gt;-&lt;key&gt;" to a
 * state number, kept on the device), and the delay coupon that the player receives after playing
 * a while (its remaining seconds, asked from the server).
 */
public class CouponDelayManager {
    private static final String DELAY_COUPON_URL = "https://m.4399api.com/openapiv2/coupon-delay.html";
    private static final String KEY_RENDER_STATUS = "key_coupon_render_status";

    private final Map<String, Integer> delays = new HashMap<>();
    private int couponDelay;
    private long fetchedAt;

    public CouponDelayManager() {
        try {
            JSONObject saved = new JSONObject(EncryptedPrefs.readString(KEY_RENDER_STATUS, "{}"));
            for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String key = it.next();
                delays.put(key, saved.optInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Map<String, Integer> getDelays() {
        return delays;
    }

    public Map<String, Integer> getCache() {
        return delays;
    }

    public Map<String, Integer> getCouponStatus() {
        return delays;
    }

    /**
     * Keeps the current render states on the device.
     */
    public void refresh() {
        EncryptedPrefs.writeString(KEY_RENDER_STATUS, new JSONObject(delays).toString());
    }

    /**
     * Asks the server for the current user's delay coupon; an answer with code 200 carries the
     * seconds left until it can be received.
     */
    public void requestDelayCoupon(final ResultCallback<NetworkResponse> callback) {
        JsonMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().setUrl(DELAY_COUPON_URL).addBodyParams(params)
                .executeWithCallback(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        JSONObject json = result.getData() == null ? null : result.getData().getJsonObject();
                        if (json != null && json.optInt("code") == 200) {
                            JSONObject data = json.optJSONObject("result");
                            couponDelay = data == null ? 0 : data.optInt("delay");
                            fetchedAt = SystemClock.elapsedRealtime();
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * @return the seconds left until the delay coupon can be received, 0 when it can be now
     */
    public int getCouponDelay() {
        long passed = (SystemClock.elapsedRealtime() - fetchedAt) / 1000;
        return (int) Math.max(0, couponDelay - passed);
    }

    /**
     * Ends the delay countdown of the user who leaves.
     */
    public void stop() {
        couponDelay = 0;
        fetchedAt = 0;
    }
}
