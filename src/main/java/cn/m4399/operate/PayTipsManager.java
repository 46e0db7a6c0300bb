/*
 * Fetches payment tips for the current channel and payment status, caches the result, and formats
 * it for display. requestTips drops the cached tips before each request, so getDetail and
 * getTipsText return null until a new response arrives successfully.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class PayTipsManager {
    private static final String TIPS_URL = "https://m.gameapi.example/openapiv2/pay-tips.html";

    private PayTipsData tips;

    public String getDetail() {
        return tips != null && !TextUtils.isEmpty(tips.detail) ? tips.detail : null;
    }

    public void requestTips(final ResultCallback<PayTipsData> callback) {
        tips = null;
        PayManager balanceManager = PayManager.getInstance();

        int status = balanceManager.getCurrentStatus().code;
        // Statuses 4 to 10 are sent as 3; e.g. status 7 becomes 3, while 11 is sent unchanged.
        if (status > 3 && status < 11) {
            status = 3;
        }
        Request.post()
                .setUrl(TIPS_URL)
                .setLogging(balanceManager.LOG)
                .addBodyParam("channel_id", balanceManager.getSession().getChannelId())
                .addBodyParam("status", String.valueOf(status))
                .executeTyped(PayTipsData.class, new ResultCallback<PayTipsData>() {
                    @Override
                    public void onResult(Result<PayTipsData> result) {
                        if (result.isSuccess()) {
                            // Only a successful response fills the cache; failures pass through
                            // with tips left null.
                            tips = result.getData();
                            callback.onResult(new Result<>(Result.SUCCESS, tips));
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }

    public void clear() {
        this.tips = null;
    }

    /**
     * A single tip is returned as it is, while several are numbered and joined with <br>, e.g.
     * ["a","b"] gives "1、a<br>2、b". An empty array gives an empty string, and no tips gives null.
     */
    public String getTipsText() {
        if (tips != null && tips.tipList != null) {
            StringBuilder text = new StringBuilder();
            final JSONArray tipList = tips.tipList;

            int len = tipList.length();
            if (len == 1) {
                return tipList.optString(0);
            }

            for (int i = 0; i < len; i++) {
                if (i != 0) {
                    text.append("<br>");
                }
                text.append(i + 1).append("、").append(tipList.optString(i));
            }
            return text.toString();
        }

        return null;
    }

    public static class PayTipsData implements ResponseParser {
        String detail;
        JSONArray tipList;

        @Override
        public boolean isSuccess(int netState, JSONObject root) {
            // Passes whenever result is non-empty, regardless of the network state.
            return new JsonChecker()
                    .addNonEmpty("result")
                    .check(root);
        }

        @Override
        public void parse(JSONObject data) {
            // A missing detail reads as an empty string, which getDetail turns into null; a
            // missing tips array stays null.
            detail = data.optString("detail");
            tipList = data.optJSONArray("tips");
        }

        @NonNull
        @Override
        public String toString() {
            return "UiModel{" +
                    "detail='" + detail + '\'' +
                    ", tips=" + tipList +
                    '}';
        }
    }
}
