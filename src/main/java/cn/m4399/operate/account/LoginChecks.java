/*
 * Static predicates over login result codes, plus a pass-through to the phone-binding check in
 * LoginManager. Codes 100 and 200 count as ok, and 201 and 202 join them as success-or-pending.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.support.Result;

/**
 * Checks for login process.
 */
public class LoginChecks {
    public static void checkPhoneBinding() {
        LoginManager.getInstance().checkPhoneBinding();
    }

    public static boolean isCode203(Result<PopupConfig3> result) {
        return result.getCode() == 203;
    }

    public static boolean isCodeOk(Result<PopupConfig3> result) {
        return result.getCode() == 100 || result.getCode() == 200;
    }

    /**
     * True for any failed result whatever its code, and also for 401, 402 or 403 even when the
     * result is marked successful.
     */
    public static boolean isAuthError(Result<PopupConfig3> result) {
        return !result.isSuccess()
                || result.getCode() == 401
                || result.getCode() == 402
                || result.getCode() == 403;
    }

    public static boolean isSuccessOrPending(Result<PopupConfig3> result) {
        return result.getCode() == 100
                || result.getCode() == 200
                || result.getCode() == 201
                || result.getCode() == 202;
    }

    /**
     * Requires a result that carries data; a result without data throws here.
     */
    public static boolean hasExtraData(Result<PopupConfig3> result) {
        return result.getData().guidePopup != null;
    }
}
