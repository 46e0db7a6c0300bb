/*
 * Dialog showing a spinning progress image and an optional message, built on BaseDialog with the
 * progress layout and the base theme. The message is set in initViews and the animation starts in
 * initBody, both during onCreate. show2 creates and shows one in a single call.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

public class ProgressDialog extends BaseDialog {
    private final CharSequence message;

    public ProgressDialog(Activity context, int msgId) {
        // Width -2 is not positive, so BaseDialog resolves no dimension and never changes the
        // window width; it is also not -1, so show sets no window animation.
        super(context, new Params().setLayout(
                ResUtils.getLayoutId("m4399_ope_support_dialog_progress_layout"))
                .setWidth(-2)
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base")));
        // The string is resolved here, when the dialog is constructed, rather than when the view
        // is built.
        message = ResUtils.getString2(msgId);
    }

    public ProgressDialog(Activity context, CharSequence msg) {
        super(context, new Params().setLayout(
                ResUtils.getLayoutId("m4399_ope_support_dialog_progress_layout"))
                .setWidth(-2)
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base")));
        message = msg;
    }

    public static ProgressDialog show2(Activity ctx, int msgId) {
        ProgressDialog dialog = new ProgressDialog(ctx, msgId);
        dialog.show();
        return dialog;
    }

    @Override
    protected void initViews() {
        if (!TextUtils.isEmpty(message)) {
            setText2(
                    ResUtils.getIdId("m4399_id_tv_progress_message"),
                    message);
        }
    }

    @Override
    protected void initBody() {
        // Starts the spinner on the layout's image view, using the progress colour from resources.
        ProgressAnimator.animate((ImageView) findViewById(ResUtils.getIdId("m4399_id_iv_cpb")),
                ResUtils.getColor2(ResUtils.getColorId("m4399_color_progress")), 0);
    }

    /**
     * Replaces the message from a string resource and makes the message view visible, which also
     * works when the dialog was created without a message.
     */
    public void setMessage(int msgId) {
        setTextRes(ResUtils.getIdId("m4399_id_tv_progress_message"), msgId);
    }
}
