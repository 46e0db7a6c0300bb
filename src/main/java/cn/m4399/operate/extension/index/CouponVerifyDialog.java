/*
 * Shows a modal prompt with a title, a body text and an optional confirm button that opens a
 * phone-binding screen for the given phone. When that bind screen is dismissed with bindState 1 or
 * 2, the callback receives Result.SUCCESS and this prompt closes too. While it is shown, it
 * observes the SDK user through SdkProvider: the observer is added in initBody and removed in
 * dismiss. Any UserModel notification closes the prompt.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends BaseDialog implements Observer {

    private final String title;
    private final String content;
    private final String buttonText;
    private final String phone;
    private final boolean closable;
    /**
     * Time in milliseconds of the last accepted confirm click. It starts at 0, so the first click
     * always passes the two-second check.
     */
    private long lastClickTime;
    /**
     * Only ever called with Result.SUCCESS, and only after a bind screen ends in state 1 or 2.
     * Closing through the icon or a user update never calls it.
     */
    private final ResultCallback<Void> resultCallback;

    public CouponVerifyDialog(@NonNull Activity a, String title, String content, String buttonText, String phone, boolean closable, ResultCallback<Void> resultCallback) {
        super(a, new Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_coupon_verify_dialog"))
                .setCancelable2(true)
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304")));
        // Touches outside the window never close it, so the user cannot lose the prompt by tapping
        // around it.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(a);
        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.phone = phone;
        this.closable = closable;
        this.resultCallback = resultCallback;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pairs with addUserObserver at the end of initBody, so a dismissed prompt stops reacting
        // to user changes.
        SdkProvider.getInstance().removeUserObserver(this);
    }

    @Override
    protected void initBody() {
        final View close = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when the prompt cannot
        // be closed.
        close.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AlignTextView tvTitle = findViewById(ResUtils.getIdId("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView tvContent = findViewById(ResUtils.getIdId("m4399_ope_id_atv_coupon_verify_content"));
        Button button = findViewById(ResUtils.getIdId("m4399_ope_id_btn_coupon_verify_confirm"));
        tvTitle.bind(title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        tvContent.bind(content, ResUtils.getColorId("m4399_ope_color_666666"), 2.0f, 14);
        // Without both a label and a phone, the button is removed and the prompt offers no bind
        // action.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(phone)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks within 2000 ms of the last accepted one are dropped. For example,
                    // clicks at 0, 1500 and 2100 ms open two bind screens, because the 1500 ms
                    // click does not move lastClickTime.
                    if (System.currentTimeMillis() - lastClickTime < 2000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    final BindPhoneFullScreenDialog bindDialog = new BindPhoneFullScreenDialog(getOwnerActivity(), phone);
                    bindDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any other bindState leaves this prompt open, so the user can press
                            // confirm again.
                            if (bindDialog.bindState == 1 || bindDialog.bindState == 2) {
                                resultCallback.onResult(Result.SUCCESS);
                                CouponVerifyDialog.this.dismiss();
                            }
                        }
                    });
                    bindDialog.show();
                }
            });
        }
        SdkProvider.getInstance().addUserObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // isShowing guards against dismissing a prompt that is already gone when the user changes.
        if (arg instanceof UserModel) {
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
