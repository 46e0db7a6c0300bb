/*
 * Handles the parsed balance response for BalanceQuery. A successful fetch becomes the new cache,
 * and its balance is passed on. A request that needs a captcha opens CaptchaChallenge, which
 * answers the caller itself. Any other outcome, including a failed request, passes on the balance
 * from the existing cache, which is -1 once fetchBalance has cleared it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.BalanceQuery.BalanceCache;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class BalanceCallback implements ResultCallback<BalanceCache> {
    final BalanceQuery balanceQuery;
    final ResultCallback callback;
    final Activity activity;

    BalanceCallback(BalanceQuery balanceQuery, ResultCallback callback,
                    Activity activity) {
        this.balanceQuery = balanceQuery;
        this.callback = callback;
        this.activity = activity;
    }

    private void handleBalance(Result<BalanceCache> result) {
        BalanceCache bc = result.getData();
        if (bc.status == BalanceCache.STATUS_SUCCESS) {
            balanceQuery.balanceCache = bc;
            callback.onResult(new Result<>(result, bc.balance));
        } else if (bc.status == BalanceCache.STATUS_UNUSUAL) {
            new CaptchaChallenge(this, activity).show();
        } else {
            callback.onResult(new Result<>(result, balanceQuery.balanceCache.balance));
        }
    }

    @Override
    public void onResult(Result<BalanceCache> result) {
        if (result.isSuccess()) {
            handleBalance(result);
        } else {
            callback.onResult(new Result<>(result, balanceQuery.balanceCache.balance));
        }
    }
}
