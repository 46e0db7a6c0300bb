/*
 * Click handler for a quick-login link: it opens the given URL in the login web page on the flow's
 * activity, then finishes the activity that hosts the clicked view.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class LinkClickListener implements View.OnClickListener {
    final LoginFlow loginFlow;
    final String url;

    LinkClickListener(LoginFlow loginFlow, String url) {
        this.loginFlow = loginFlow;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        loginFlow.loginManager.openLoginWeb(loginFlow.activity, url);

        // Pops up the login page, closes the container
        if (v.getContext() instanceof Activity) {
            ((Activity) (v.getContext())).finish();
        }
    }
}
