/*
 * Final step of a retry: a successful reload closes the error dialog, and whatever result
 * loadConfig delivers is passed to the callback first given to InitProvider.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class RetryResultCallback implements ResultCallback<AppConfig> {
    final RetryCallback retryCallback;

    RetryResultCallback(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void onResult(Result<AppConfig> result) {
        if (result.isSuccess()) {
            retryCallback.dialog.dismiss();
        }
        retryCallback.clickListener.callback.onResult(result);
    }
}
