/*
 * Connects impl selection to the actual login. When the selector succeeds, it stores the task's
 * listener on the manager and starts the operator login with the loaded config. Any failure goes
 * straight to the task's listener with the selector's code and text.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.OperatorAuthApi;
import cn.m4399.operate.support.Result;

class LoginImplCallback implements LoginImplSelector.LoginCallback {
    final LoginTask loginTask;
    final Result result;

    LoginImplCallback(LoginTask loginTask, Result result) {
        this.loginTask = loginTask;
        this.result = result;
    }

    @Override
    public void onResult(long code, String text, OperatorAuthApi impl) {
        if (code == 0L && impl != null) {
            loginTask.manager.loginListener = loginTask.listener;
            Activity activity = loginTask.activity;
            impl.login(activity, (ClientConfig) result.getData(),
                    loginTask.uiConfig, loginTask.listener, loginTask.negotiation);
        } else {
            loginTask.listener.onEvent(code, text, null);
        }
    }
}
