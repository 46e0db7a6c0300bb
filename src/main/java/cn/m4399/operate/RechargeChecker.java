/*
 * Validates a recharge call before payment starts. checkAll runs the checks in a fixed order and
 * stops at the first failure. That failure is reported to PayManager as a failed result, code 7
 * for an invalid user and 5 otherwise, so each call reports at most one error.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;

/**
 * The order validator.
 */
class RechargeChecker {
    /**
     * Money bounds are inclusive, from 1 to 50000.
     */
    private static final int MAX_MONEY = 5_0000;
    private static final int MIN_MONEY = 1;

    /**
     * Passes a string resource id, while showErrorMessage passes ready text.
     */
    private void showErrorCode(int errCode) {
        PayManager.getInstance().notifyResult(new Result<>(5, false, errCode));
    }

    private void showErrorMessage(String errMsg) {
        PayManager.getInstance().notifyResult(new Result<>(5, false, errMsg));
    }

    private boolean checkInit() {
        if (!SdkProvider.getInstance().hasContext()) {
            showErrorCode(ResUtils.getStringId("m4399_login_error_not_init"));
            return false;
        }
        return true;
    }

    private boolean checkActivity(Activity activity) {
        if (!AppChecker.isActivityAlive(activity)) {
            showErrorMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean checkOrder(Order order) {
        // order's mark is invalid?
        String mark = order.getMark();
        // A null or empty mark is rejected before the length check.
        if (TextUtils.isEmpty(mark)) {
            showErrorMessage(ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_error_mark_empty")));
            return false;
        }

        // out of mark length
        if (mark.length() > Order.MAX_LENGTH) {
            showErrorMessage(ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_error_mark_length_exceed")));
            return false;
        }

        // check illegal characters
        for (int i = 0, length = mark.length(); i < length; i++) {
            // Every character must appear in Order.CHARSET, and the message names the first one
            // that does not.
            if (Order.CHARSET.indexOf(mark.charAt(i)) == -1) {
                showErrorMessage(ResUtils.getStringFormat(
                        ResUtils.getStringId("m4399_ope_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i))
                );
                return false;
            }
        }

        // order's money is in right range?
        int money = order.getMoney();
        // Both ends pass, so 1 and 50000 are accepted while 0 and 50001 are rejected.
        if (money < MIN_MONEY || money > MAX_MONEY) {
            showErrorCode(ResUtils.getStringId("m4399_ope_pay_error_money_exceed_limit"));
            return false;
        }

        // each character of the commodity counts twice against the limit
        String commodity = order.getCommodity();
        int commodityMaxLength = 64;
        // Each character counts twice against 64, so up to 32 characters pass, while 33 give 66
        // and fail. A null or empty commodity is allowed.
        if (!TextUtils.isEmpty(commodity) && (commodity.length() * 2) > commodityMaxLength) {
            showErrorCode(ResUtils.getStringId("m4399_ope_pay_error_commodity_length_exceed"));
            return false;
        }
        return true;
    }

    private boolean checkPayConfig(PayConfig payConfig) {
        // Fails for a missing config or for one without channels.
        if (payConfig == null || payConfig.isChannelListEmpty()) {
            showErrorCode(ResUtils.getStringId("m4399_ope_init_pay_config_error"));
            return false;
        }
        return true;
    }

    private boolean checkUser() {
        if (!SdkProvider.getInstance().getUser().isValid()) {
            PayManager.getInstance().notifyResult(
                    new Result<>(7, false, ResUtils.getStringId("m4399_ope_user_invalid")));
            return false;
        }
        return true;
    }

    boolean checkAll(Order order, PayConfig payConfig, Activity activity) {
        // The activity is checked first, so no later check runs for a dead activity, and the order
        // itself is checked last.
        return checkActivity(activity) && checkPayConfig(payConfig) && checkInit() && checkUser()
                && checkOrder(order);
    }
}
