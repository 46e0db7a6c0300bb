/*
 * Handles the user's answer from the agreement dialog opened by AgreementLoginCallback, using the
 * activity, view id and callback stored on that owner. Acceptance leads to
 * LoginManager.loginWithScene, code 5 kills the app, and any other refusal is reported as
 * CODE_LOGIN_REFRESH.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class AgreementDialogCallback implements ResultCallback<Void> {
    final AgreementLoginCallback owner;

    AgreementDialogCallback(AgreementLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            // Do login
            LoginManager.getInstance().loginWithScene(
                    owner.activity, owner.viewId, owner.callback);
        } else if (result.getCode() == 5) {
            // The app is killed through the activity held by SdkProvider, not the owner's
            // activity.
            AppUtils.killApp(SdkProvider.getInstance().getActivity());
        } else {
            // The dialog's message is passed on, and the code is replaced by CODE_LOGIN_REFRESH
            // (24).
            owner.callback.onResult(new Result<UserModel>(
                    AccountFacade.CODE_LOGIN_REFRESH, false, result.getMessage()));
        }
    }
}
