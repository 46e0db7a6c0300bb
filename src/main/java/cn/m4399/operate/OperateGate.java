/*
 * Decides whether a pay flow may continue, based on the server's agreement flag. With the flag
 * off, the callback succeeds at once. With it on, a live activity gets the agreement dialog, which
 * is handed the callback, while a dead activity fails it.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.log.LogHelper;

public class OperateGate {

    public static boolean isPayEnabled() {
        return SdkProvider.getInstance().getServerInfo().agreement.enabled;
    }

    public static void checkPayEnabled(@NonNull Activity activity,
                                       @NonNull ResultCallback<Void> callback) {
        if (isPayEnabled()) {
            if (AppChecker.isActivityAlive(activity)) {
                AgreementDialogHelper.showAgreement(activity, callback);
            } else {
                LogHelper.SKETCH_LOGGER.error("activity not valid");
                callback.onResult(Result.FAILURE);
            }
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }
}
