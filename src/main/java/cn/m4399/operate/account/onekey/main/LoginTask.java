/*
 * Receives the config loaded for a login attempt and carries the attempt forward. On success, it
 * asks the manager's selector for an impl and passes itself and the config result to
 * LoginImplCallback, which starts the operator login. On failure, it finishes the login through
 * the manager with the loader's code and message. Its fields carry the caller's login arguments
 * along that chain.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.EventCallback;
import cn.m4399.operate.ListResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class LoginTask implements ResultCallback<ClientConfig> {
    final OneKeyLoginManager manager;
    final EventCallback listener;
    final Activity activity;
    final AuthUiConfig uiConfig;
    final ListResultCallback negotiation;

    LoginTask(OneKeyLoginManager manager, EventCallback listener, Activity activity,
              AuthUiConfig uiConfig, ListResultCallback negotiation) {
        this.manager = manager;
        this.listener = listener;
        this.activity = activity;
        this.uiConfig = uiConfig;
        this.negotiation = negotiation;
    }

    @Override
    public void onResult(final Result<ClientConfig> result) {
        if (result.isSuccess()) {
            // initialize loginImpl if need
            manager.implSelector.selectImpl(result.getData(), new LoginImplCallback(this, result));
        } else {
            // notify error to listener
            OneKeyLoginManager.notifyLoginFinished(listener, result.getCode(), result.getMessage());
        }
    }
}
