/*
 * Retry button handler for the protocol network error dialog. It runs an online check and hands
 * itself and the dialog to RetryCallback, which reads activity and config from these fields.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final OperateConfig config;

    RetryClickListener(Activity activity, OperateConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        CheckOnlineGuard.checkOnline(new RetryCallback(this, dialog));
    }
}
