/*
 * Shows the captcha when a balance request is flagged as unusual. A result of 1 reports a failure
 * with the evaded message and balance -1. Any other result repeats the request with the same
 * activity and callback; that builds a new BalanceCallback, so another unusual answer shows a
 * fresh captcha.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.BalanceQuery.BalanceCache;
import cn.m4399.operate.recharge.order.post.CaptchaDialog;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;

class CaptchaChallenge extends CaptchaDialog {
    final BalanceCallback balanceCallback;

    CaptchaChallenge(BalanceCallback balanceCallback, Activity activity) {
        super(activity);
        this.balanceCallback = balanceCallback;
    }

    @Override
    protected void onCaptchaResult(int result) {
        if (result == 1) {
            // Captcha evaded, report an unknown balance.
            balanceCallback.callback.onResult(
                    new Result<>(1, false,
                            ResUtils.getStringId("m4399_ope_pay_captcha_msg_evaded"), (double)
                            BalanceCache.UNKNOWN_BALANCE)
            );
        } else {
            // Otherwise, query the balance again.
            balanceCallback.balanceQuery.requestBalance(balanceCallback.activity, balanceCallback.callback);
        }
    }
}
