package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The phone-binding page opened from the coupon verification: the same page without a title,
 * closable; bindState holds the page's result code once it closes (1 and 2 mean bound).
 */
public class BindPhoneFullScreenDialog extends BindPhoneDialog {
    public int bindState;

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        super(activity, null, url, true);
    }

    @Override
    public void dismiss() {
        bindState = resultCode;
        super.dismiss();
    }
}
