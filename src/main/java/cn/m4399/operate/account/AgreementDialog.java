/*
 * Shows the agreement text from an AgreementModel in a dialog and turns each button press into an
 * agreement outcome for the caller. The constructor wires the negative and positive buttons to
 * handleAgreementAction, passing the model's cancelFunc and okFunc strings. It also writes the
 * persisted "need agree" flag as true as soon as the dialog is built, and only the "ok" branch
 * clears that flag. initBody binds the title, content and read text into AlignTextViews whose link
 * clicks return to onResult, which routes the clicked link through LinkRouter. The outcome reaches
 * the caller only through the ResultCallback<Void> given to the constructor.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.component.MaxHeightScrollView2;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * Show agreement dialog.
 */
class AgreementDialog extends ActionDialog implements ResultCallback<String> {
    /**
     * Source of the title, content and read texts bound in initBody.
     */
    private final AgreementModel model;

    /**
     * Do handle forwarding after user clicking on the button.
     */
    private static void handleAgreementAction(
            DialogInterface dialog, String type, ResultCallback<Void> agreementResult) {
        // The server config is read once per click and may be null, so both branches that persist
        // the protocol check app and accountConfig before using them.
        AppConfig app = SdkProvider.getInstance().getServerConfig();
        // The type is the func string the server attached to the pressed button; an unrecognised
        // value reaches default, so the dialog stays open and no result is sent.
        switch (type) {
            case "kill_process":
                dialog.dismiss();
                // Reports a failed result with code 5 and the quit-game message; deciding what
                // happens next is left to the callback.
                agreementResult.onResult(
                        new Result<Void>(
                                5, false, ResUtils.getStringId("m4399_ope_quit_game")));

                break;
            case "cancel":
                dialog.dismiss();
                // Agreement not agree.
                agreementResult.onResult(
                        new Result<Void>(
                                1,
                                false,
                                ResUtils.getStringId(
                                        "m4399_ope_account_login_disagreement")));
                // The protocol is stored on decline as well, but the need-agree flag written in
                // the constructor is left true, so only acceptance clears it.
                if (app != null && app.accountConfig != null) {
                    EncryptedPrefs.writeString(
                                    "key_auth_agreement_protocol",
                            app.accountConfig.protocol);
                }

                break;
            case "ok":
                // Agreement agree.
                if (!AppChecker.isNetworkAvailable()) {
                    UiHelper.showToastResource(
                            ResUtils.getStringId("m4399_ope_share_pic_down_error"));
                    return;
                }

                // Dismissal happens only after the network check passes, so an offline press never
                // closes the dialog.
                dialog.dismiss();
                if (app != null && app.accountConfig != null) {
                    EncryptedPrefs.writeString(
                                    "key_auth_agreement_protocol",
                            app.accountConfig.protocol);
                    // The flag is cleared before resetState and the report, so state reset
                    // afterwards already sees the agreement as accepted.
                    EncryptedPrefs.writeBoolean("key_need_agree", false);
                    SdkProvider.getInstance().resetState();
                    ProtocolManager.reportAgreement(app.accountConfig.protocol);
                }

                // Success is delivered even when the server config is null, in which case nothing
                // was persisted or reported.
                agreementResult.onResult(Result.SUCCESS);

                break;
            default:
                break;
        }
    }

    AgreementDialog(
            final Activity activity, final AgreementModel model,
            final ResultCallback<Void> agreementResult) {
        // A button whose name is empty or null gets a null label; otherwise the server name is
        // parsed as HTML.
        super(
                activity,
                new BaseDialog.Params()
                        .layout(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                        .width(ResUtils.getDimenId("m4399_dialog_width_medium"))
                        .negativeAction(
                                TextUtils.isEmpty(model.cancelName)
                                        ? null
                                        : Html.fromHtml(model.cancelName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleAgreementAction(
                                                dialog,
                                                model.cancelFunc,
                                                agreementResult);
                                    }
                                })
                        .positiveAction(
                                TextUtils.isEmpty(model.okName)
                                        ? null
                                        : Html.fromHtml(model.okName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleAgreementAction(
                                                dialog,
                                                model.okFunc,
                                                agreementResult);
                                    }
                                }));

        setOwnerActivity(activity);
        this.model = model;

        // Set when the dialog is constructed, before it is shown, so the flag stays true until the
        // user accepts in the "ok" branch.
        EncryptedPrefs.writeBoolean("key_need_agree", true);
    }

    @Override
    public void onResult(Result<String> result) {
        // The result data is the target of the link the user tapped in one of the bound text
        // views.
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On every focus change the placeholder is looked up again, hidden, and made visible again
        // 500 ms later.
        final View placeholder = findViewById(ResUtils.getIdId("m4399_ope_id_agreement_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        placeholder.setVisibility(View.VISIBLE);
                    }
                },
                500);
    }

    @Override
    protected void initBody() {
        MaxHeightScrollView2 msv =
                (MaxHeightScrollView2) findViewById(ResUtils.getIdId("m4399_ope_id_msv_read"));
        // Caps the read area at 70dp converted to pixels; on a screen with density 3.0 that is 210
        // px.
        msv.setMaxHeightIntValue(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        70,
                        ResUtils.getResources2().getDisplayMetrics()));

        AlignTextView atvTitle =
                (AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        AlignTextView atvContent =
                (AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));
        AlignTextView atvRead =
                (AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_read"));

        // The title uses the darker colour and the largest last argument (16, against 14 for
        // content and 10 for the read text).
        atvTitle.bind(
                model.title,
                ResUtils.getColorId("m4399_ope_color_333333"),
                4.5f,
                16);
        atvContent.bind(
                model.content,
                ResUtils.getColorId("m4399_ope_color_333333"),
                4.0f,
                14);
        atvRead.bind(
                model.readText,
                ResUtils.getColorId("m4399_ope_color_666666"),
                4.0f,
                10);

        // All three text views report link clicks to this dialog, which then routes them in
        // onResult.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvRead.setOnALabelClick(this);
    }
}
