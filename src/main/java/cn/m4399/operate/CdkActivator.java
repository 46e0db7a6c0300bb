/*
 * Shows a dialog that cannot be cancelled and takes the player's activation key. It checks the
 * key's form locally and then posts it with the device params and user state. A 200 answer
 * dismisses the dialog and sends SUCCESS to the callback. Any other answer shows a toast and
 * leaves the dialog open. cancel sets a flag that drops any answer still pending.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

/**
 * The activation-key gate: a dialog that takes the player's CDK and lets the game start only once
 * the server has accepted it. The key can be got in the game box. Closing the dialog is not
 * possible; after cancel() no result is delivered.
 */
public class CdkActivator implements CancellableTask {
    private static final String CDKEY_URL = "https://api.example/openapiv2/dujia-cdkey.html";
    private final Activity activity;
    private ResultCallback<Void> callback;
    private BaseDialog dialog;
    private boolean cancelled;

    /**
     * The callback given here stands until showWithCallback replaces it.
     */
    CdkActivator(@NonNull Activity activity, @NonNull ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * A key is 8 to 32 letters and digits.
     */
    public static boolean isValidCdk(String text) {
        // Surrounding spaces are trimmed before matching, so " Ab345678 " passes. A hyphen, 7
        // characters or 33 characters fail, and null gives false.
        return text != null && text.trim().matches("[A-Za-z0-9]{8,32}");
    }

    /**
     * Only swaps the callback; nothing is shown until show() is called.
     */
    @Override
    public void showWithCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void show() {
        // Clearing the flag lets answers through again after an earlier cancel. A dialog that is
        // already showing is kept and not rebuilt.
        cancelled = false;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new BaseDialog(activity, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ea_activation_cdk_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setCancelable2(false)) {
            @Override
            protected void initViews() {
            }

            @Override
            protected void initBody() {
                bindClick(ResUtils.getIdId("m4399_ea_id_btn_get_cdk"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is reported before the game box is launched; the dialog stays
                        // open.
                        EventTracker.reportEvent(EventTracker.MARK_CDKEY_YXH);
                        new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_ea"))
                                .gameDetails().launchGameBox(activity);
                    }
                });
                bindClick(ResUtils.getIdId("m4399_ea_id_btn_activate"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same trim as isValidCdk, so the trimmed key is the one sent.
                        String cdk = ((EditText) findViewById(ResUtils.getIdId("m4399_ea_id_edt_cdk"))).getText().toString().trim();
                        // A key of the wrong form is rejected here with a toast, and no request is
                        // made.
                        if (!isValidCdk(cdk)) {
                            UiHelper.showToastResource(ResUtils.getStringId("m4399_ea_activation_cdk_invalid"));
                            return;
                        }
                        EventTracker.reportEvent(EventTracker.MARK_CDKEY_JH);
                        activate(cdk);
                    }
                });
            }
        };
        dialog.show();
    }

    @Override
    public void cancel() {
        // The flag is set before dismissing, so an answer that arrives later is ignored.
        cancelled = true;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Only code 200 from the server opens the game; any other answer is shown and the dialog stays.
     */
    private void activate(String cdk) {
        // The device params are reused as the request body, with state and cdkey added to them.
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cdkey", cdk);
        Request.post().setUrl(CDKEY_URL).addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // The flag is checked when the answer arrives, so a request in flight at
                        // cancel() never reaches the callback.
                        if (cancelled) {
                            return;
                        }
                        // Both a successful result and code 200 are needed; a success with any
                        // other code goes to the toast.
                        if (result.isSuccess() && result.getCode() == 200) {
                            dialog.dismiss();
                            callback.onResult(Result.SUCCESS);
                        } else {
                            // The server's message is shown when it has one, else the local
                            // invalid-key text.
                            UiHelper.showToastText(TextUtils.isEmpty(result.getMessage())
                                    ? ResUtils.getString2(ResUtils.getStringId("m4399_ea_activation_cdk_invalid"))
                                    : result.getMessage());
                        }
                    }
                });
    }
}
