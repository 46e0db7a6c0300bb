/*
 * Checks the inputs of a face-verify request. Returns the first failure as a Result with code 411
 * and an English message, or Result.SUCCESS when every check passes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkCore;

class FaceVerifyChecker {

    private Result<Void> failure(String message) {
        return new Result<>(411, false, message);
    }

    /**
     * Checks run in this order: live activity, then client and uid via checkClient, then order
     * number. order must not be null, because order.uid is read before its own check.
     */
    public Result<Void> checkAll(Activity activity, FvClient client, FvWorkOrder order) {
        if (!AppChecker.isActivityAlive(activity)) {
            return failure("Activity not valid");
        }

        Result<Void> clientChecked = checkClient(client, order.uid);
        if (!clientChecked.isSuccess()) return clientChecked;

        if (TextUtils.isEmpty(order.orderNo)) {
            return failure("Face Verify order number not provided");
        }

        return Result.SUCCESS;
    }

    public Result<Void> checkClient(FvClient client, String uid) {
        // The app-context check runs first, so an uninitialized SDK is reported even when the
        // client is also missing.
        if (SdkCore.getAppContext() == null) {
            return failure("Face Verify SDK not initialized");
        }
        if (null == client) {
            return failure("FvClient not provided");
        }

        if (TextUtils.isEmpty(client.id)) {
            return failure("FvClient.id not provided");
        }
        if (TextUtils.isEmpty(client.group)) {
            return failure("FvClient.bsType not provided");
        }
        if (TextUtils.isEmpty(uid)) {
            return failure("Platform user id not provided");
        }
        return Result.SUCCESS;
    }
}
