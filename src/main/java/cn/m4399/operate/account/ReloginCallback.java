/*
 * Receives the agreement check started by AccountFacade.loginSilently and leads to
 * LoginManager.switchUser. A returned agreement opens AgreementDialog with ReloginDialogCallback
 * as its listener; code 200 without success goes straight to switchUser; any other failure ends
 * with CODE_LOGIN_REFRESH.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class ReloginCallback implements ResultCallback<AgreementModel> {
    /**
     * Read back by ReloginDialogCallback once the dialog is answered, so the same activity, view
     * and callback carry on.
     */
    final Activity activity;
    final int viewId;
    final ResultCallback<UserModel> callback;

    ReloginCallback(Activity activity, int viewId, ResultCallback<UserModel> callback) {
        this.activity = activity;
        this.viewId = viewId;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<AgreementModel> result) {
        if (result.isSuccess()) {
            AgreementDialog dialog =
                    new AgreementDialog(activity, result.getData(), new ReloginDialogCallback(this));
            dialog.show();
        } else if (result.getCode() == 200) {
            // 协议检测正常，继续下步操作。
            LoginManager.getInstance().switchUser(
                    activity, viewId, callback);
        } else {
            // Code becomes CODE_LOGIN_REFRESH (24) and the check's message is kept for the caller.
            callback.onResult(new Result<UserModel>(
                    AccountFacade.CODE_LOGIN_REFRESH, false, result.getMessage()));
        }
    }
}
