/*
 * Receives the agreement check started by AccountFacade.login and decides the next step of a plain
 * login. A returned agreement opens AgreementDialog, whose answer goes to AgreementDialogCallback;
 * code 200 without success means no dialog is needed and login proceeds directly; anything else
 * ends the login with CODE_LOGIN_REFRESH.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class AgreementLoginCallback implements ResultCallback<AgreementModel> {
    /**
     * These three fields are read back by AgreementDialogCallback after the dialog closes, so they
     * must stay set for its whole life.
     */
    final Activity activity;
    final int viewId;
    final ResultCallback<UserModel> callback;

    AgreementLoginCallback(Activity activity, int viewId, ResultCallback<UserModel> callback) {
        this.activity = activity;
        this.viewId = viewId;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<AgreementModel> result) {
        if (result.isSuccess()) {
            // The dialog callback gets this object and continues the same login with these stored
            // values once the user answers.
            AgreementDialog dialog = new AgreementDialog(activity, result.getData(),
                    new AgreementDialogCallback(this));
            dialog.show();
        } else if (result.getCode() == 200) {
            // Agreement's check results normal, just continue.
            LoginManager.getInstance().loginWithScene(
                    activity, viewId, callback);
        } else {
            // The check's message is kept; the code becomes CODE_LOGIN_REFRESH (24).
            callback.onResult(new Result<UserModel>(
                    AccountFacade.CODE_LOGIN_REFRESH, false, result.getMessage()));
        }
    }
}
