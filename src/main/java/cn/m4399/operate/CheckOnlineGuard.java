/*
 * Gates an action behind one network reachability request and a cool-down between allowed calls,
 * using static fields shared by every caller. checkOnline sends the request once until reset is
 * called. After a success, each call goes through notifyResult, which answers FAILURE while a
 * cool-down runs and otherwise starts a new cool-down and answers SUCCESS. Each finished cool-down
 * makes the next one longer.
 */
package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;

/**
 * Checks the network once and throttles repeated requests with a growing cool-down.
 */
public class CheckOnlineGuard {
    private static final String CHECK_URL = "https://check.example/openapiv2/check.html";
    /**
     * This is set while the request is in flight; a second call made then returns without ever
     * calling its callback.
     */
    private static boolean checking;
    private static boolean checked;
    private static int retryCountdown = 0;
    private static int failCount = 0;
    private static CountDownTimer retryTimer;

    public static void checkOnline(final ResultCallback<Void> callback) {
        if (checked) {
            notifyResult(callback);
            return;
        }

        if (!checking) {
            checking = true;
        } else {
            return;
        }

        Request.get()
                .setUrl(CHECK_URL)
                .executeWithCallback(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        checking = false;
                        if (result.isSuccess()) {
                            checked = true;
                            notifyResult(callback);
                        } else {
                            // A failed request leaves checked false and starts no cool-down, so
                            // the next call sends the request again.
                            checked = false;
                            // The check failed, but the caller is still told to go on.
                            callback.onResult(Result.SUCCESS);
                            UiHelper.showToastResource(
                                    ResUtils.getStringId("m4399_ope_network_error"));
                        }
                    }
                });
    }

    private static void notifyResult(ResultCallback<Void> callback) {
        checked = true;
        // A running timer or remaining seconds mean the call came too soon.
        if (retryCountdown > 0 || retryTimer != null) {
            callback.onResult(Result.FAILURE);
            UiHelper.showToastResource(
                    ResUtils.getStringId("m4399_ope_main_retry_request_frequent"));
        } else {
            if (failCount > 0) {
                UiHelper.showToastResource(
                        ResUtils.getStringId("m4399_ope_request_error"));
            }
            startCountdown();
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * Makes the next checkOnline send the request again, while the cool-down state is kept.
     */
    public static void reset() {
        checked = false;
    }

    private static void startCountdown() {
        // The length is 15 s plus 5 s per finished cool-down. failCount stops at 3, so it goes 15,
        // 20, 25 and then stays at 30 s.
        retryCountdown = 15 + 5 * failCount;
        retryTimer = new CountDownTimer(retryCountdown * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                retryCountdown--;
            }

            @Override
            public void onFinish() {
                if (failCount < 3) {
                    failCount++;
                }
                retryTimer.cancel();
                retryTimer = null;
            }
        };
        retryTimer.start();
    }
}
