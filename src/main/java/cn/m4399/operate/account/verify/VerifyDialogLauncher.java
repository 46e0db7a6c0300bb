/*
 * Chooses and shows the verification UI for a parsed VerifyModel. Web, click and SM types each get
 * their own dialog. The popup type reports a failure and shows a confirm dialog built from the
 * model's content and button. Any other type falls back to SMS code verification.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog.Params;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyDialogLauncher {

    /**
     * Uses the activity held by SdkProvider, not one passed in. Button func kill_process tears
     * down the anti-addiction manager and kills the app, exit_popup only closes the popup, and any
     * other func leaves the dialog open.
     */
    private Dialog createPopupDialog(final VerifyModel model) {
        Activity activity = SdkProvider.getInstance().getActivity();

        return new ConfirmDialog(activity, new Params()
                .setTitle2(model.content)
                .setPositiveButtonText(model.buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (model.buttonFunc.equals("kill_process")) {
                            dialog.dismiss();

                            SdkProvider.getInstance()
                                    .getAntiAddictionManager()
                                    .destroy();
                            AppUtils.killApp(SdkProvider.getInstance().getActivity());
                        } else if (model.buttonFunc.equals("exit_popup")) {
                            dialog.dismiss();
                        }
                    }
                }));
    }

    public void showVerify(Activity activity, VerifyModel model, String phone,
                           ResultCallback<VerifyResult> callback) {
        Dialog dialog;
        switch (model.type) {
            case VerifyModel.TYPE_WEB:
                dialog = new BlockVerifyDialog(activity, model.url, callback);
                break;
            case VerifyModel.TYPE_CLICK:
                dialog = new ClickVerifyDialog(activity, model.url, callback);
                break;
            case VerifyModel.TYPE_SM:
                dialog = new SmVerifyDialog(activity, model.url, model.abId, callback);
                break;
            case VerifyModel.TYPE_POPUP:
                // The callback gets code 104 with the model's message before the popup is even
                // shown, so the caller learns of the block without waiting for the button.
                callback.onResult(new Result<VerifyResult>(104, false, model.message));
                dialog = createPopupDialog(model);
                break;
            case VerifyModel.TYPE_DEFAULT:
            default:
                dialog = new SmsCodeVerifyDialog(activity, phone, callback);
                break;
        }

        // If showing fails, the exception is only printed; the callback is not told.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
