/*
 * Callback run after the retry button's check. When the check succeeds, it reruns
 * InitProvider.loadConfig with the listener's activity and hands the outcome to
 * RetryResultCallback. On failure nothing happens and the dialog stays open.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class RetryCallback implements ResultCallback<Void> {
    final DialogInterface dialog;
    final RetryClickListener clickListener;

    RetryCallback(RetryClickListener clickListener, DialogInterface dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            clickListener.initProvider
                    .loadConfig(clickListener.activity, new RetryResultCallback(this));
        }
    }
}
