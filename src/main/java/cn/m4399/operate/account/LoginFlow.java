/*
 * Holds the state of one quick-login attempt and receives the result of the third-login switch
 * check. On success it loads the quick-login labels, and their callback builds link listeners from
 * this flow. On failure it falls back to the password web page.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class LoginFlow implements ResultCallback<Void> {
    final LoginManager loginManager;
    final QuickLoginManager quickLoginManager;
    final Activity activity;
    final Dialog dialog;
    final OauthModel oauthModel;
    final OauthLogin oauthLogin;

    LoginFlow(LoginManager loginManager, QuickLoginManager quickLoginManager, Activity activity,
              Dialog dialog, OauthModel oauthModel, OauthLogin oauthLogin) {
        this.loginManager = loginManager;
        this.quickLoginManager = quickLoginManager;
        this.activity = activity;
        this.dialog = dialog;
        this.oauthModel = oauthModel;
        this.oauthLogin = oauthLogin;
    }

    final View.OnClickListener createLinkListener(String url) {
        return new LinkClickListener(this, url);
    }

    /**
     * Any failed switch check falls back to password login, not just a disabled switch. Whichever
     * path runs closes the loading dialog later.
     */
    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            quickLoginManager.loadQuickLoginInfo(new LoginFlowCallback(this), loginManager.title);
        } else {
            loginManager.loginWithPassword(
                    activity, dialog, oauthModel.webMainUrl, oauthModel.webBackupUrl, oauthLogin);
        }
    }
}
