/*
 * Binds a WebPayDialog to its WebPayImpl and the caller's callback, passing each dialog result
 * through buildResult before reporting it; the qualified super call is needed because WebPayDialog
 * is an inner class of WebPayImpl.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

@SuppressWarnings("rawtypes")
class WebPayDialogImpl extends WebPayImpl.WebPayDialog {
    final WebPayImpl webPayImpl;
    final ResultCallback callback;

    WebPayDialogImpl(WebPayImpl webPayImpl, Activity activity, String title, String url, ResultCallback callback) {
        webPayImpl.super(activity, title, url);
        this.webPayImpl = webPayImpl;
        this.callback = callback;
    }

    @Override
    void onResult(Result<Void> result) {
        callback.onResult(webPayImpl.buildResult(result));
    }
}
