/*
 * Shows the game protocol dialog and records the player's agreement. requestProtocol sends the
 * stored protocol version to the index endpoint, and a successful reply opens ProtocolDialog.
 * Other replies go to the shared errorCallback or open a network retry dialog, whose retry button
 * runs an online check and calls requestProtocol again. Accepting reports code 0, stores the new
 * version and posts the agreement, while rejecting shows a confirmation that either reopens the
 * protocol or kills the app. The static fields agreed and retryCount let retryAgree resend a
 * failed agreement.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.HashMap;

public class GameProtocolManager {
    private static final String INDEX_URL = "https://api.example/openapiv2/gameProtocol-index.html";
    private static final String AGREE_URL = "https://api.example/openapiv2/gameProtocol-agree.html";
    /**
     * Holds the last accepted version, which is read as 0 when nothing is stored and sent with
     * each index request.
     */
    private static final String KEY_PROTOCOL_VERSION = "key_game_protocol_version";
    /**
     * Replaced on each requestProtocol call. It receives code 0 on acceptance and the failure code
     * (such as 160001) from the index request when that is not a server error.
     */
    static OperateCallback errorCallback;
    /**
     * 同意协议的请求是否需要重试
     */
    private static boolean agreed;
    /**
     * 重试次数
     */
    private static int retryCount;

    public static void showProtocol(Activity activity, OperateConfig config, OperateCallback callback) {
        requestProtocol(activity, config, callback, null);
    }

    private static void agreeProtocol(int version) {
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("version", String.valueOf(version));
        params.put("uid", SdkProvider.getInstance().getUser().uid);

        Request.post().setUrl(AGREE_URL)
                .addBodyParams(params)
                .executeWithCallback(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        // Non-server failures leave agreed and retryCount unchanged.
                        if (result.isSuccess()) {
                            // 同意游戏协议成功，无需重试
                            agreed = false;
                        } else if (result.isServerError()) {
                            // 稍后再次尝试上传
                            agreed = true;
                            // Automatic retries begin only after retryAgree has been called from
                            // outside at least once. For example, a first failure with retryCount
                            // 0 just sets agreed and waits.
                            if (retryCount > 0) {
                                retryAgree();
                            }
                        }
                    }
                });
        // The version is written right after the request is queued, not after it succeeds, so
        // later index requests already send the accepted version.
        EncryptedPrefs.writeInt(KEY_PROTOCOL_VERSION, version);
    }

    /**
     * The positive button runs the online check and retries the index request, and the negative
     * button kills the app.
     */
    private static void showRetryDialog(final Activity activity, final OperateConfig config) {
        new NetworkErrorDialog(activity, new BaseDialog.Params()
                .setPositiveButton(ResUtils.getStringId("m4399_ope_retry"), new RetryClickListener(activity, config))
                .setNegativeButton(ResUtils.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.killApp(activity);
                    }
                })).show();
    }

    static void requestProtocol(final Activity activity, OperateConfig config, OperateCallback callback, final DialogInterface dialog) {
        // SDK init runs only when a config is given. Retries pass the same config again, so init
        // runs again on each retry.
        if (config != null) {
            Initializer.initSdk(activity, config);
        }
        errorCallback = callback;
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("version", String.valueOf(EncryptedPrefs.readInt(KEY_PROTOCOL_VERSION, 0)));

        Request.post()
                .setUrl(INDEX_URL)
                .addBodyParams(params)
                .executeTyped(PopupConfig2.class, new ResultCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        if (result.isSuccess()) {
                            // The protocol dialog opens before the retry dialog, if one was passed
                            // in, is closed.
                            new ProtocolDialog(activity, result).show();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if (result.getCode() == 160001 || !result.isServerError()) {
                            errorCallback.onResult(result.getCode(), result.getMessage());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if (result.isServerError()) {
                            // 显示重试对话框
                            // 第一次显示重试对话框的条件是dialog == null，其它情况是来自重新显示的重试对话框
                            if (dialog == null) {
                                showRetryDialog(activity, config);
                            }
                        }
                    }
                });
    }

    /**
     * Confirm reopens the protocol with the same response and no new request. Cancel kills the
     * app.
     */
    private static void showRejectDialog(final Activity activity, final Result<PopupConfig2> result) {
        new ConfirmDialog(activity, new BaseDialog.Params()
                .setTitle2(result.getData().rejectContent)
                .setPositiveButtonText(result.getData().rejectConfirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ProtocolDialog(activity, result).show();
                    }
                })
                .setNegativeButtonText(result.getData().rejectCancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.killApp(activity);
                    }
                })).show();
    }

    public static void retryAgree() {
        // Runs only after a server-error failure has set agreed, and only while fewer than 3
        // retries have been made. retryCount is incremented after queuing, so the callback chain
        // sees counts 1, 2 and 3 and stops after the third retry.
        if (agreed && GameProtocolManager.retryCount < 3) {
            // Resends the stored version, which agreeProtocol wrote before its first attempt.
            GameProtocolManager.agreeProtocol(EncryptedPrefs.readInt(KEY_PROTOCOL_VERSION, 0));
            GameProtocolManager.retryCount++;
        }
    }

    /**
     * 游戏协议弹窗对话框
     **/
    private static class ProtocolDialog extends ActionDialog {
        private final String content;

        @Override
        protected void initBody() {
            AlignTextView tvProtocolContent = findViewById(
                    ResUtils.getIdId("m4399_ope_protocol_id_atv_content"));
            tvProtocolContent.bind(content,
                    ResUtils.getColorId("m4399_ope_color_666666"), 2, 14);
            // Links clicked in the protocol text are routed through LinkRouter with the owner
            // activity set in the constructor.
            tvProtocolContent.setOnALabelClick(new ResultCallback<String>() {
                @Override
                public void onResult(Result<String> result) {
                    LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
                }
            });
        }

        private ProtocolDialog(final Activity activity, final Result<PopupConfig2> result) {
            super(activity, new BaseDialog.Params()
                    .setLayout(ResUtils.getLayoutId("m4399_ope_game_procotol_dialog"))
                    .setTitle2(result.getData().title)
                    .setPositiveButtonText(result.getData().confirmText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Acceptance reports code 0 with the confirm text as the message, then
                            // posts the agreement for this version.
                            errorCallback.onResult(0, result.getData().confirmText);
                            agreeProtocol(result.getData().version);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButtonText(result.getData().cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rejecting closes the protocol and opens the reject confirmation
                            // instead.
                            dialog.dismiss();
                            showRejectDialog(activity, result);
                        }
                    }));
            this.content = result.getData().content;
            // Needed so that getOwnerActivity() in the link handler returns this activity.
            setOwnerActivity(activity);
        }
    }
}
