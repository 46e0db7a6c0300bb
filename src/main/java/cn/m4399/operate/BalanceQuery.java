package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Querying balance.
 */
class BalanceQuery {
    /**
     * Replaced only by clearCache or by a successful fetch in BalanceCallback.
     */
    BalanceCache balanceCache = new BalanceCache();

    /**
     * Asynchronous. The callback is answered by BalanceCallback or, after a captcha, by
     * CaptchaChallenge.
     */
    final void requestBalance(final Activity activity, final ResultCallback<Double> callback) {
        UserModel user = SdkProvider.getInstance().getUser();
        Request.post()
                .setUrl(PayApiConfig.PAY_URL)
                .setLogging(PayManager.LOG)
                .addBodyParam("ac", "amount")
                .addBodyParam("uid", user.uid)
                .addBodyParam("token", user.accessToken)
                .addBodyParam("game_union", PayManager.getInstance().getAccount().gameUnion)
                .executeTyped(BalanceCache.class, new BalanceCallback(this, callback, activity));
    }

    /**
     * The balance in effect.
     *
     * @return If returns -1, the balance is unknown.
     */
    double getBalance() {
        // Does not check expiry. Returns the last fetched value, or -1 if none exists or after
        // clearCache.
        return balanceCache.balance;
    }

    void clearCache() {
        balanceCache = new BalanceCache();
    }

    /**
     * Fetch balance in callback.
     *
     * @param callback Callback to obtain the balance, whether it succeeds or fails.
     */
    void fetchBalance(final Activity activity, final ResultCallback<Double> callback) {
        // A valid cache answers synchronously on the calling thread, without a request.
        if (balanceCache.isValid()) {
            callback.onResult(
                    new Result<>(Result.SUCCESS, balanceCache.balance));
            return;
        }
        // Cleared before the request, so a failed fetch reports -1 instead of a stale balance.
        clearCache();
        requestBalance(activity, callback);
    }

    /**
     * The cached balance.
     */
    static class BalanceCache implements ResponseParser {
        static final double UNKNOWN_BALANCE = -1.0;
        /**
         * 5 minutes, 300000 ms.
         */
        private static final long CACHE_TTL = 5 * 60 * 1000L;
        private static final double ZERO_BALANCE = 0.0;
        static final int STATUS_SUCCESS = 0;
        /**
         * The balance fetching is rejected and a captcha is required.
         */
        static final int STATUS_UNUSUAL = 1;
        /**
         * Fetching the balance failed.
         */
        static final int STATUS_ERROR = 2;
        // Status of the last fetch
        int status;
        // Expired time
        long expireAt;
        // The fetched balance
        double balance = UNKNOWN_BALANCE;

        public boolean isValid() {
            // Never valid before a successful parse, nor when the response lacked the amount
            // value.
            return balance != UNKNOWN_BALANCE && System.currentTimeMillis() < expireAt;
        }

        // ========================= Balance parser impl =========================

        @Override
        public boolean isSuccess(int statusCode, JSONObject resp) {
            String result = resp.optString("stat", "error");
            // request_unusual passes as success so parse runs and records the captcha status. A
            // missing "stat" defaults to "error" and fails.
            return "request_unusual".equals(result) || "success".equals(result);
        }

        @Override
        public void parse(JSONObject resp) {
            String result = resp.optString("stat", "error");

            // Balance fetched
            if ("success".equals(result)) {
                JSONObject amount = resp.optJSONObject("amount");

                // No remaining balance if value is null
                if (amount != null) {
                    // A missing field gives -1, which keeps the cache invalid. A missing amount
                    // object counts as a valid zero balance.
                    balance = amount.optDouble("u_avallable_amount", UNKNOWN_BALANCE);
                } else {
                    balance = ZERO_BALANCE;
                }
                // Expiry is set only on success.
                expireAt = System.currentTimeMillis() + CACHE_TTL;
                status = STATUS_SUCCESS;
            } else if ("request_unusual".equals(result)) {
                // A captcha is required
                status = STATUS_UNUSUAL;
            } else {
                status = STATUS_ERROR;
            }
        }
    }
}
