/*
 * Resumes the protocol request after the online check started by a retry click. Only a successful
 * check calls requestProtocol again, passing the retry dialog so it closes when that request
 * succeeds or is reported. A failed check leaves the dialog open.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class RetryCallback implements ResultCallback<Void> {
    final RetryClickListener outer;
    final DialogInterface di;

    RetryCallback(RetryClickListener outer, DialogInterface di) {
        this.outer = outer;
        this.di = di;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            GameProtocolManager.requestProtocol(outer.activity, outer.config, GameProtocolManager.errorCallback, di);
        }
    }
}
