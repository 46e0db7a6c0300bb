/*
 * Gates login on the user accepting the current protocol version. checkAgreement compares the
 * version stored locally with the one in the server config; when they differ it fetches the notice
 * text and shows ProtocolDialog, whose buttons store the version, report agreement and answer the
 * caller with success, refusal (code 1) or quit (code 5). Agreement reports are posted to the
 * server, and a static flag and counter allow up to three retries after server errors. Several
 * steps read SdkProvider's server config, so it must be loaded before the dialog buttons are used.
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
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtocolManager {
    /**
     * Set to true whenever ProtocolDialog is built and back to false only when the user taps "ok".
     */
    public static final String KEY_NEED_AGREE =
            "key_need_agree";
    private static final String PROTOCOL_NOTICE_URL =
            "https://api.example/openapiv2/protocol-notice.html";
    private static final String PROTOCOL_AGREE_URL =
            "https://api.example/openapiv2/protocol-agree.html";
    /**
     * Set on a server error during reportAgreement and cleared on success; retryReportAgreement
     * sends again only while it is true.
     */
    private static boolean agreed = false;
    /**
     * Counts retries made through retryReportAgreement; a server error resends automatically only
     * once this is above zero, so the first retry must come from an outside call.
     */
    private static int retryCount = 0;

    static void checkAgreement(Activity activity, ResultCallback<Void> callback) {
        // Holds the last protocol version answered in the dialog, or "" if none.
        String localAgreementInfo =
                EncryptedPrefs.readString(KEY_AUTH_AGREEMENT_PROTOCOL, "");
        AppConfig appConfig = SdkProvider.getInstance().getServerInfo();
        // A missing server config or avatar rule is treated as refusal: code 1 with the
        // disagreement message, and no request is made.
        if (appConfig == null) {
            callback.onResult(new Result<Void>(1, false, ResUtils.getStringId(
                    "m4399_ope_account_login_disagreement")));
            return;
        }
        AppConfig.AvatarRule avatarRule = appConfig.avatarRule;
        if (avatarRule == null) {
            callback.onResult(new Result<Void>(1, false, ResUtils.getStringId(
                    "m4399_ope_account_login_disagreement")));
            return;
        }
        String remoteAgreementInfo = avatarRule.protocol;
        // A stored version equal to the server's passes without a request; an empty stored value
        // never matches, so the first run always asks the server.
        if (!TextUtils.isEmpty(localAgreementInfo) && localAgreementInfo.equals(remoteAgreementInfo)) {
            callback.onResult(Result.SUCCESS);
        } else {
            // 获取协议信息

            HashMap params = SdkProvider.getInstance().getDeviceParams();
            // Sends the stored version so the server can tell whether a notice must be shown.
            params.put("type", "1");
            params.put("protocol", localAgreementInfo);

            Request.post()
                    .setUrl(PROTOCOL_NOTICE_URL)
                    .addBodyParams(params)
                    .executeTyped(ProtocolInfo.class, new ResultCallback<ProtocolInfo>() {
                        @Override
                        public void onResult(Result<ProtocolInfo> result) {
                            if (result.isSuccess()) {
                                ProtocolDialog agreementDialog =
                                        new ProtocolDialog(activity, result.getData(), callback);
                                agreementDialog.show();
                            } else {
                                // A parse failure whose code is 200 counts as success, meaning no
                                // dialog is shown; any other failure answers with Result.FAILURE.
                                callback.onResult(
                                        result.getCode() == 200
                                                ? Result.SUCCESS : Result.FAILURE);
                            }
                        }
                    });
        }
    }

    static void reportAgreement(String protocol) {
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("protocol", protocol);
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        Request.post().setUrl(PROTOCOL_AGREE_URL).addBodyParams(params)
                .executeWithCallback(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        if (result.isSuccess()) {
                            // Success clears the flag, so later retryReportAgreement calls do
                            // nothing.
                            agreed = false;
                        } else if (result.isServerError()){
                            agreed = true;
                            if (retryCount > 0) {
                                retryReportAgreement();
                            }
                        }
                    }
                });
    }

    static void retryReportAgreement() {
        if (agreed) {
            // At most three retries are sent over the process's life, since retryCount is never
            // reset.
            if (retryCount < 3) {
                reportAgreement(
                        EncryptedPrefs.readString(ProtocolManager.KEY_AUTH_AGREEMENT_PROTOCOL, ""));
                retryCount++;
            }
        }
    }

    static private class ProtocolInfo implements ResponseParser {
        private String title;
        private String content;
        private String secondButtonText = "";
        private String firstButtonText = "";
        private String firstButtonFunc;
        private String secondButtonFunc;
        private String readText;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject body) {
            // A response counts as a notice only with code 200 and a non-empty "result".
            return new JsonChecker()
                    .addEquals(200, "code")
                    .addNonEmpty("result")
                    .check(body);
        }

        @Override
        public void parse(JSONObject data) {
            title = data.optString("title");
            content = data.optString("content");
            readText = data.optString("read");
            JSONArray buttonsJsonArray = data.optJSONArray("buttons");
            // With two or more buttons the first two fill both slots and any more are ignored.
            // With one button it fills the second slot, firstButtonText stays "" and the dialog
            // gets no negative-button label, so a lone button becomes the positive one.
            if (buttonsJsonArray != null) {
                if (buttonsJsonArray.length() > 1) {
                    JSONObject firstButtonJson = buttonsJsonArray.optJSONObject(0);
                    JSONObject secondButtonJson = buttonsJsonArray.optJSONObject(1);
                    firstButtonText = firstButtonJson.optString("name");
                    firstButtonFunc = firstButtonJson.optString("func");
                    secondButtonText = secondButtonJson.optString("name");
                    secondButtonFunc = secondButtonJson.optString("func");
                } else if (buttonsJsonArray.length() > 0) {
                    JSONObject firstButtonJson = buttonsJsonArray.optJSONObject(0);
                    secondButtonText = firstButtonJson.optString("name");
                    secondButtonFunc = firstButtonJson.optString("func");
                }
            }
        }
    }

    /**
     * Written by both "ok" and "cancel", so it tracks the last version the user answered, not only
     * an accepted one.
     */
    static final String KEY_AUTH_AGREEMENT_PROTOCOL =
            "key_auth_agreement_protocol";

    /**
     * Also acts as the link-click listener for its text views, so tapped links reach onResult.
     */
    private static class ProtocolDialog extends ActionDialog implements ResultCallback<String> {
        private final ProtocolInfo info;

        private ProtocolDialog(Activity activity, ProtocolInfo info,
                               final ResultCallback<Void> callback) {
            super(activity, new BaseDialog.Params()
                    .setLayout(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                    .setNegativeButtonText(
                            TextUtils.isEmpty(info.firstButtonText) ? null
                                    : Html.fromHtml(info.firstButtonText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each button runs the action string the server sent for it,
                                    // not a fixed behaviour.
                                    handleButtonAction(
                                            info.firstButtonFunc, dialog, callback);
                                }
                            })
                    .setPositiveButtonText(
                            TextUtils.isEmpty(info.secondButtonText) ? null
                                    : Html.fromHtml(info.secondButtonText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButtonAction(
                                            info.secondButtonFunc, dialog, callback);
                                }
                            }
                    ));
            setOwnerActivity(activity);
            this.info = info;

            // 打开了新版协议弹窗，将登录标识设置为 true
            EncryptedPrefs.writeBoolean(KEY_NEED_AGREE, true);
        }

        @Override
        public void onResult(Result<String> result) {
            // The link target comes as the result data and is opened relative to the owner
            // activity set in the constructor.
            LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
        }

        private static void handleButtonAction(String action, DialogInterface dialog, ResultCallback<Void> callback) {
            // An action not listed leaves the dialog open and does not answer the callback.
            switch (action) {
                default:
                    break;
                case "ok":
                    // Without network the dialog stays open with a toast, so acceptance is only
                    // recorded when it can also be reported.
                    if (AppChecker.isNetworkAvailable()) {
                        dialog.dismiss();
                        EncryptedPrefs.writeString(
                                KEY_AUTH_AGREEMENT_PROTOCOL, SdkProvider.getInstance().getServerInfo().avatarRule.protocol);
                        EncryptedPrefs.writeBoolean(KEY_NEED_AGREE, false);
                        SdkProvider.getInstance().resetState();
                        // The report is sent after the stored version and flags are updated; its
                        // outcome does not change the success answer below.
                        reportAgreement(SdkProvider.getInstance().getServerInfo().avatarRule.protocol);
                        callback.onResult(Result.SUCCESS);
                    } else {
                        UiHelper.showToastResource(
                                ResUtils.getStringId("m4399_ope_share_pic_down_error"));
                    }
                    break;
                case "cancel":
                    dialog.dismiss();
                    // The version is stored on refusal too, so a later checkAgreement with the
                    // same server version succeeds without showing the dialog.
                    EncryptedPrefs.writeString(
                            KEY_AUTH_AGREEMENT_PROTOCOL, SdkProvider.getInstance().getServerInfo().avatarRule.protocol);
                    // Code 1 with the disagreement message marks a refusal for the callers.
                    callback.onResult(new Result<Void>(1, false, ResUtils.getStringId(
                            "m4399_ope_account_login_disagreement")));
                    break;
                case "kill_process":
                    dialog.dismiss();
                    // Code 5 is what the agreement dialog callbacks treat as a request to kill the
                    // app; no version is stored on this path.
                    callback.onResult(new Result<Void>(5, false, ResUtils.getStringId(
                            "m4399_ope_quit_game")));
                    break;
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Hide the placeholder, then show it again after 500 ms
            final View placeholder = findViewById(ResUtils.getIdId("m4399_ope_id_agreement_placeholder"));
            // Runs on every focus change, gained or lost, so each change restarts the 500 ms
            // delay.
            placeholder.setVisibility(View.GONE);
            placeholder.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            placeholder.setVisibility(View.VISIBLE);
                        }
                    }, 500);
        }

        @Override
        protected void initBody() {
            MaxHeightScrollView2 scrollView =
                    (MaxHeightScrollView2) findViewById(ResUtils.getIdId("m4399_ope_id_msv_read"));
            // The read-text area is capped at 70 dp converted to pixels; at a density of 2.0 this
            // is 140 px.
            scrollView.setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f,
                    ResUtils.getResources2().getDisplayMetrics()));

            AlignTextView title = (AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
            AlignTextView content = (AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));
            AlignTextView read = (AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_read"));
            title.bind(
                    info.title, ResUtils.getColorId("m4399_ope_color_333333"),
                    4.5F, 16);
            content.bind(
                    info.content, ResUtils.getColorId("m4399_ope_color_333333"),
                    4.0F, 14);
            read.bind(
                    info.readText, ResUtils.getColorId("m4399_ope_color_666666"),
                    4.0F, 10);

            // All three text views send link taps to this dialog's onResult.
            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }
    }
}
