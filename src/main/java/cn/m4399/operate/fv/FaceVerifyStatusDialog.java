/*
 * Shows a face-verification result from FaceVerifyInfo: a status icon, title, narrative, an
 * optional change-account row, a close icon, a help link and two action buttons. The caller builds
 * the dialog with the info and button listeners, then chains setCloseListener, setDoubtListener
 * and setAccountListener. initBody reads those fields and the info to decide what is visible. Both
 * action buttons first check that the current user is valid; otherwise they show a toast and
 * dismiss without calling the caller's listener.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

public class FaceVerifyStatusDialog extends ActionDialog implements ResultCallback<String> {
    private final FaceVerifyInfo info;
    /**
     * These three listeners are read only in initBody, so values set after it runs are not
     * attached to the views.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener doubtListener;
    private View.OnClickListener accountListener;

    public FaceVerifyStatusDialog(@NonNull Activity activity,
                                  FaceVerifyInfo info,
                                  final DialogInterface.OnClickListener primaryListener,
                                  final DialogInterface.OnClickListener secondaryListener) {
        super(activity, new BaseDialog.Params()
                .layout(ResUtils.layoutId("m4399_ope_face_verify_status"))
                .width(SdkProvider.getInstance().getFloatButton().getServerConfig()
                        ? ResUtils.dimen("m4399_ope_dialog_width_304")
                        : ResUtils.dimen("m4399_ope_dialog_width_404"))
                .primaryButton(info.primaryButton.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user is checked at click time, not at construction, so a session
                        // that became invalid while the dialog was open is still caught.
                        if (SdkProvider.getInstance().getUser().isValid()) {
                            primaryListener.onClick(dialog, which);
                        } else {
                            UiHelper.showToastResource(ResUtils.stringId("m4399_ope_user_invalid"));
                            dialog.dismiss();
                        }
                    }
                }).secondaryButton(info.secondaryButton.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SdkProvider.getInstance().getUser().isValid()) {
                            secondaryListener.onClick(dialog, which);
                        } else {
                            UiHelper.showToastResource(ResUtils.stringId("m4399_ope_user_invalid"));
                            dialog.dismiss();
                        }
                    }
                }));
        this.info = info;
        setOwnerActivity(activity);
    }

    /**
     * Returns this so the calls can chain after the constructor.
     */
    public FaceVerifyStatusDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FaceVerifyStatusDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FaceVerifyStatusDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On every focus change, gained or lost, the placeholder is hidden and then shown again
        // 500 ms later.
        final View placeholder = findViewById(ResUtils.id("m4399_ope_id_fv_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initBody() {
        View llAccount = findViewById(ResUtils.id("m4399_ope_id_fv_ll_account"));
        TextView tvAccount = (TextView) findViewById(ResUtils.id("m4399_ope_id_fv_tv_account"));
        View closeView = findViewById(ResUtils.id("m4399_ope_id_fv_iv_close"));
        View view = findViewById(ResUtils.id("m4399_ope_id_fv_view_placeholder"));
        ImageView icon = (ImageView) findViewById(ResUtils.id("m4399_ope_id_fv_iv_status"));
        // limit (3) and the default status 4 match no branch, so the icon keeps the layout's
        // image.
        if (info.status == FaceVerifyHelper.FaceVerifyStatus2.success.getStatusCode()) {
            icon.setImageResource(ResUtils.drawableId("m4399_ope_face_verify_success"));
        } else if (info.status == FaceVerifyHelper.FaceVerifyStatus2.fail.getStatusCode()) {
            icon.setImageResource(ResUtils.drawableId("m4399_ope_face_verify_failure"));
        } else if (info.status == FaceVerifyHelper.FaceVerifyStatus2.maintain.getStatusCode()) {
            icon.setImageResource(ResUtils.drawableId("m4399_ope_face_verify_maintenance"));
        }
        AlignTextView atvStatus = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_fv_atv_status"));
        AlignTextView atvNarrative = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_fv_atv_narrative"));
        TextView tvDoubt = (TextView) findViewById(ResUtils.id("m4399_ope_id_fv_tv_doubt"));
        // The account row shows only when the server sent a change-account label.
        llAccount.setVisibility(TextUtils.isEmpty(info.changeAccountButton.name) ? View.GONE : View.VISIBLE);
        tvAccount.setText(info.changeAccountButton.name);
        llAccount.setOnClickListener(accountListener);

        // With no close func, the close icon is INVISIBLE when the account row shows, so it keeps
        // its space, and GONE otherwise. For example, no close func and no account label give
        // GONE, which makes the spacer view below VISIBLE.
        if (TextUtils.isEmpty(info.closeButton.func)) {
            closeView.setVisibility(llAccount.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
        // The spacer takes the close icon's place only when that icon is GONE.
        view.setVisibility(closeView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(closeListener);
        atvStatus.bind(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        atvNarrative.bind(info.content, ResUtils.color("m4399_ope_color_333333"), 4.0f, 14);
        // The link name is rendered as HTML, and the doubt listener is attached only when that
        // name is present.
        if (TextUtils.isEmpty(info.link.name)) {
            tvDoubt.setVisibility(View.GONE);
        } else {
            tvDoubt.setVisibility(View.VISIBLE);
            tvDoubt.setText(Html.fromHtml(info.link.name));
            tvDoubt.setOnClickListener(doubtListener);
        }
        // Both text views send link taps to onResult, which passes them to LinkRouter with the
        // owner activity.
        atvStatus.setOnALabelClick(this);
        atvNarrative.setOnALabelClick(this);
    }
}
