/*
 * Handles an update check: it reports an event, stops with code 5 when the server config turns off
 * jumping to the box, then posts a version request to the UI thread. A successful request opens
 * the game box detail page; a failure shows a retry dialog when there is no network, and otherwise
 * reports code 3. The caller's callback hears about failures, but a successful launch only logs an
 * event.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.annotation.Nullable;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

public class UpdateChecker {
    private final static String checkVersionUrl = "https://api.example/openapiv2/check-version.html";

    public static void checkUpdate(final Activity activity, final OperateCallback callback) {
        EventReporter.report(278);
        // Fails fast with code 5 before any network work when the switch is off.
        if (!SdkProvider.getInstance().getServerConfig().updateConfig.jumpBoxEnabled) {
            callback.onResult(5, ResUtils.getString2(ResUtils.getStringId("m4399_ope_upd_jump_box_switch_close")));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestVersionInfo(new OperateCallback() {
                    @Override
                    public void onResult(int stateCode, @Nullable String stateMsg) {
                        if (stateCode == 0) {
                            openUpdateBox(activity, callback);
                        } else if (DeviceInfo.isNoNetwork()) {
                            // The dialog is attached to SdkProvider's current activity, not to the
                            // activity passed in.
                            new ConfirmDialog(SdkProvider.getInstance().getActivity(),
                                    new BaseDialog.Params()
                                            .setTitleRes(ResUtils.getStringId("m4399_ope_warning"))
                                            .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    callback.onResult(3, ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_net_error_tip")));
                                                }
                                            })
                                            .setPositiveButton(ResUtils.getStringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Retrying re-enters checkUpdate from the start, so
                                                    // event 278 is reported again and the switch is
                                                    // checked again.
                                                    checkUpdate(activity, callback);
                                                }
                                            })

                                    , ResUtils.getStringId("m4399_ope_game_box_net_error_tip")).show();
                        } else {
                            // 如果网络异常就提示用户网络异常，否则就提示该应用是最新版本
                            callback.onResult(3, ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_not_new_version_game")));
                        }
                    }
                });
            }
        });
    }

    static void requestVersionInfo(final OperateCallback callback) {
        // The loading dialog must already be showing on the UI thread, which is why checkUpdate
        // calls this from runOnUiThread; the response callback closes it on every outcome.
        final Dialog loading = ProgressDialog.show2(SdkProvider.getInstance().getActivity(),
                ResUtils.getStringId("m4399_ope_loading"));
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // Adds the host app's version code to the device parameters so the server can compare
        // versions.
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));
        Request.post().setUrl(checkVersionUrl)
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        loading.dismiss();
                        // Needs both a successful transport result and code 200; any other
                        // combination becomes code 3 with the server message.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(0, result.getMessage());
                        } else {
                            callback.onResult(3, result.getMessage());
                        }
                    }
                });
    }

    static void openUpdateBox(Activity activity, final OperateCallback callback) {
        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_use_update"))
                .gameDetails()
                .setHtmlDialog(true)
                .startGameBox(activity, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        String message = result.getMessage();
                        // Success does not call the callback; it only reports event 279.
                        if (!result.isSuccess()) {
                            callback.onResult(result.getCode(), message);
                        } else {
                            EventReporter.report(279);
                        }
                    }
                });
    }
}
