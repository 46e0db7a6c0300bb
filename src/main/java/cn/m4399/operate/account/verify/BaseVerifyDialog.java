/*
 * Shared base for the full-screen verification dialogs. It forces full width and a no-title
 * fullscreen theme, and keeps the result callback for subclasses. It also wires the navigation
 * bar's return button to close the dialog and report a cancellation. Subclasses call initBody from
 * here first and then bind their own views.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.NavigationBar;

abstract class BaseVerifyDialog extends BaseDialog {

    protected final ResultCallback<VerifyResult> callback;

    public BaseVerifyDialog(@NonNull Activity activity, Params params, ResultCallback<VerifyResult> callback) {
        // Width -1 is the platform's match-parent value, so the dialog spans the whole screen.
        super(activity, params.setWidth(-1)
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(activity);
    }

    @Override
    protected void initBody() {
        StatusBarInsetHelper.adjustDialog(this);

        NavigationBar bar = new NavigationBar(findViewById(
                ResUtils.getIdId("m4399_ope_fragment_container")));
        bar.setTitle(ResUtils.getStringId("m4399_ope_verify_dialog_title"))
                .onReturn(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls BaseDialog's dismiss directly, so any dismiss override in a
                        // subclass is skipped. The callback then receives a failed result with
                        // code 3 and the cancelled message.
                        BaseVerifyDialog.super.dismiss();
                        callback.onResult(new Result<VerifyResult>(3, false,
                                ResUtils.getStringId("m4399_ope_verify_cancelled")));
                    }
                });
    }

    @Override
    protected void initViews() {

    }
}
