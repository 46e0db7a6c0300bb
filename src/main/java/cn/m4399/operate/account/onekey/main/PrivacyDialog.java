/*
 * Shows a privacy consent dialog built from an AuthUiConfig: the layout comes from the config,
 * cancel only dismisses, confirm calls onConfirm and then dismisses, and the privacy text is a
 * spannable of clickable links. Subclasses decide what confirming and clicking a link do; link
 * clicks reach onPrivacyLinkClick together with the owner activity set in the constructor. The
 * layout must contain the ct_account_dialog_cancel, ct_account_dialog_confirm and
 * ct_account_dialog_privacy views, or onCreate fails.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.LinkTextBuilder;
import cn.m4399.operate.PrivacyConfig;
import cn.m4399.operate.support.ResUtils;

public abstract class PrivacyDialog extends Dialog {
    private final int layoutRes;
    private final AuthUiConfig config;

    public PrivacyDialog(@NonNull Activity activity, AuthUiConfig config) {
        super(activity, ResUtils.getStyleId("ct_account_dialog_theme"));
        layoutRes = config.getPrivacyDialogRes();
        this.config = config;
        // Needed by the link builder, which finds the activity through getOwnerActivity.
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);

        findViewById(ResUtils.getIdId("ct_account_dialog_cancel")).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(ResUtils.getIdId("ct_account_dialog_confirm")).setOnClickListener(v -> {
            // Runs before dismiss, while the dialog is still showing.
            onConfirm();
            dismiss();
        });

        TextView tv = findViewById(ResUtils.getIdId("ct_account_dialog_privacy"));
        // LinkMovementMethod makes the link spans respond to taps; the transparent highlight hides
        // the selection colour when a link is pressed.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        tv.setText(new LinkTextBuilder() {
            @Override
            public Activity findActivity(View linkView) {
                return getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyConfig.UrlPrivacy info) {
                onPrivacyLinkClick(activity, info);
            }
        }.buildSpannable(config));
    }


    abstract public void onConfirm();

    abstract public void onPrivacyLinkClick(Activity activity, PrivacyConfig.UrlPrivacy info);
}
