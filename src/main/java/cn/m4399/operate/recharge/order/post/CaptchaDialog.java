/*
 * Asks the player whether to retry and reports the choice through onCaptchaResult. The positive
 * button gives RESULT_PASSED and the negative button gives RESULT_EVADED. The dialog is built with
 * setCancelable2(false), and each button dismisses it before calling back.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Shown when the balance server finds the query unusual: the player confirms to query again
 * (result 0) or gives up (result 1, the balance stays unknown).
 */
public abstract class CaptchaDialog {
    public static final int RESULT_PASSED = 0;
    public static final int RESULT_EVADED = 1;

    private final Activity activity;

    public CaptchaDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from the button's click handler, after the dialog has been dismissed.
     */
    protected abstract void onCaptchaResult(int result);

    public void show() {
        new ConfirmDialog(activity, new BaseDialog.Params()
                .setTitleRes(ResUtils.getStringId("m4399_ope_pay_captcha_title"))
                .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed first, so the dialog is already closed when the subclass
                        // reacts to the result.
                        dialog.dismiss();
                        onCaptchaResult(RESULT_EVADED);
                    }
                })
                .setPositiveButton(ResUtils.getStringId("m4399_ope_pay_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onCaptchaResult(RESULT_PASSED);
                    }
                })
                .setCancelable2(false), ResUtils.getStringId("m4399_ope_pay_captcha_msg")).show();
    }
}
