/*
 * Receives the agreement check started by AccountFacade.loginWithCallback and leads to an account
 * switch instead of a plain login. A returned agreement opens AgreementDialog with
 * AgreementWithCallbackDialogCallback as its listener; code 200 without success skips the dialog
 * and calls LoginManager.switchAccount; other failures end with CODE_LOGIN_REFRESH.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class AgreementLoginWithCallback implements ResultCallback<AgreementModel> {
    final Activity activity;
    final int viewId;
    final ResultCallback<UserModel> callback;
    /**
     * Kept only to pass on to LoginManager.switchAccount; failures on this path are reported
     * through callback, not switchCallback.
     */
    final ResultCallback<Void> switchCallback;

    AgreementLoginWithCallback(Activity activity, int viewId, ResultCallback<UserModel> callback,
                               ResultCallback<Void> switchCallback) {
        this.activity = activity;
        this.viewId = viewId;
        this.callback = callback;
        this.switchCallback = switchCallback;
    }

    @Override
    public void onResult(Result<AgreementModel> result) {
        if (result.isSuccess()) {
            // The dialog callback reads these fields back to start the switch once the user
            // accepts.
            AgreementDialog dialog = new AgreementDialog(activity, result.getData(),
                    new AgreementWithCallbackDialogCallback(this));
            dialog.show();
        } else if (result.getCode() == 200) {
            // 协议检测正常，继续下步操作。
            LoginManager.getInstance().switchAccount(
                    activity, viewId, callback, switchCallback);
        } else {
            // Failure goes to the user-model callback with code CODE_LOGIN_REFRESH (24) and the
            // check's message.
            callback.onResult(new Result<UserModel>(
                    AccountFacade.CODE_LOGIN_REFRESH, false, result.getMessage()));
        }
    }
}
