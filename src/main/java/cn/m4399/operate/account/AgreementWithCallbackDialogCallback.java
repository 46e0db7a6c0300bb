/*
 * Handles the user's answer from the agreement dialog opened by AgreementLoginWithCallback.
 * Acceptance calls LoginManager.switchAccount with the owner's activity, view id and both
 * callbacks, code 5 kills the app, and other refusals are reported as CODE_LOGIN_REFRESH.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class AgreementWithCallbackDialogCallback implements ResultCallback<Void> {
    final AgreementLoginWithCallback owner;

    AgreementWithCallbackDialogCallback(AgreementLoginWithCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            // Do login
            LoginManager.getInstance().switchAccount(
                    owner.activity, owner.viewId, owner.callback, owner.switchCallback);
        } else if (result.getCode() == 5) {
            // Uses the activity currently held by SdkProvider, which need not be the owner's.
            AppUtils.killApp(SdkProvider.getInstance().getActivity());
        } else {
            // Only the user-model callback is told of the refusal; switchCallback is not called.
            owner.callback.onResult(new Result<UserModel>(
                    AccountFacade.CODE_LOGIN_REFRESH, false, result.getMessage()));
        }
    }
}
