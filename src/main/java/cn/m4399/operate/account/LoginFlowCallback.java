/*
 * Handles the loaded quick-login labels: it starts quick login with the left and right links, or
 * reports the failure, and closes the loading dialog in both cases.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.QuickLoginLabelsManager;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class LoginFlowCallback implements ResultCallback<QuickLoginLabelsManager.QuickLoginLabels> {
    final LoginFlow loginFlow;

    LoginFlowCallback(LoginFlow loginFlow) {
        this.loginFlow = loginFlow;
    }

    @Override
    public void onResult(Result<QuickLoginLabelsManager.QuickLoginLabels> labels) {
        if (labels.isSuccess()) {
            QuickLoginLabelsManager.QuickLoginLabels infos = labels.getData();
            loginFlow.quickLoginManager.quickLogin(loginFlow.activity,
                    loginFlow.createLinkListener(infos.urlLeft),
                    loginFlow.createLinkListener(infos.urlRight));
        } else {
            // With no OAuth data, handleLoginResponse reports an empty user; 26 is one of the
            // codes deliverLoginResult keeps, so the caller sees 26 as a failure.
            loginFlow.loginManager.handleLoginResponse(new Result<>(
                    26, false, labels.getMessage()));
        }

        loginFlow.loginManager.dismissDialog(loginFlow.activity, loginFlow.dialog);
    }
}
