/*
 * Retry button handler for InitProvider's network error dialog. It wraps itself and the dialog in
 * a RetryCallback and starts CheckOnlineGuard.checkOnline with it, so the reload runs only after
 * that check reports success. Its fields carry the provider, activity and original callback along
 * the retry chain.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.CheckOnlineGuard;
import cn.m4399.operate.support.ResultCallback;

class RetryClickListener implements DialogInterface.OnClickListener {
    final InitProvider initProvider;
    final ResultCallback callback;
    final Activity activity;

    RetryClickListener(InitProvider initProvider, Activity activity, ResultCallback callback) {
        this.initProvider = initProvider;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckOnlineGuard.checkOnline(new RetryCallback(this, dialog));
    }
}
