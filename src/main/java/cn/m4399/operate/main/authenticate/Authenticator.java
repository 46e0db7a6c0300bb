/*
 * Asks the server whether the current user needs further verification and, when needed, shows the
 * dialog that AuthDialogFactory builds from the response. start replies at once for user states in
 * skippedStates; otherwise it posts the device parameters while a loading dialog is shown.
 * handleConfig ends at once for status 50 and opens the dialog when a first button exists. It
 * treats a 54 result from the dialog as a reason to ask again, unless the first button only
 * closes. Each round ends either in a reply to the caller's OperateCallback or in a new round.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.Request;

import java.util.HashSet;

public class Authenticator {
    private final static String FLEX_URL
            = "https://sdk-api.example/openapiv2/flex-index.html";

    /**
     * Static and package-visible; start replies 53 without any request when the current user's
     * state is in this set.
     */
    static final HashSet<String> skippedStates = new HashSet<>();
    /**
     * Shared with AuthStep and PhoneDialog for their log lines.
     */
    static final SdkLogger logger = LogHelper.createLogger("Authentication");

    public void start(final Activity activity, final OperateCallback callback) {
        String uid = SdkProvider.getInstance().getUser().state;
        // The lookup key is the user's state value, held in the variable uid.
        if (skippedStates.contains(uid)) {
            reply(callback, 53, ResUtils.getStringId("m4399_ope_auth_logic_skip"));
            return;
        }

        // The loading dialog is dismissed first thing in the response callback, before any result
        // handling.
        final ProgressDialog loading =
                ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));
        Request.post()
                .setUrl(FLEX_URL)
                .addBodyParams(
                        SdkProvider.getInstance().getDeviceParams().putItem(
                                "state", SdkProvider.getInstance().getUser().state
                        )
                )
                .executeTyped(AuthResponse.class, new ResultCallback<AuthResponse>() {
                    @Override
                    public void onResult(Result<AuthResponse> result) {
                        loading.dismiss();
                        if (result.isSuccess()) {
                            handleConfig(
                                    activity,
                                    result.getData(),
                                    callback
                            );
                        } else {
                            // Any failed request is reported as 57 with the request's message.
                            callback.onResult(
                                    57,
                                    result.getMessage()
                            );
                        }
                    }
                });
    }

    private void handleConfig(
            final Activity activity, final AuthResponse response, final OperateCallback callback
    ) {
        final int status = response.status;
        // status is already mapped, so 50 here comes from a raw server status of 1.
        if (status == 50) {
            logger.verbose("Authentication passed already");
            reply(callback, 50, ResUtils.getStringId("m4399_ope_auth_logic_passed"));
            return;
        }

        if (response.firstButton != null) {
            AuthDialogFactory.createDialog(
                    activity,
                    response,
                    new OperateCallback() {
                        @Override
                        public void onResult(int code, @Nullable String msg) {
                            logger.verbose(
                                    "///===/// Authentication: {0}, {1}",
                                    code, msg
                            );
                            // A 54 from the dialog is forwarded only when the first button closes;
                            // otherwise start runs again, requesting the configuration and
                            // possibly showing a new dialog, until a code other than 54 arrives or
                            // the button closes.
                            if (code == 54) {
                                if (response.firstButton.isClose()) {
                                    callback.onResult(code, msg);
                                } else {
                                    start(activity, callback);
                                }
                            } else {
                                callback.onResult(code, msg);
                            }
                        }
                    }
            ).show();
        } else {
            // A response without a first button cannot drive a dialog and is reported as 57 with
            // the missing-config message.
            reply(
                    callback,
                    57,
                    ResUtils.getStringId("m4399_ope_auth_logic_miss_config")
            );
        }
    }

    /**
     * Resolves the string resource id before handing code and text to the callback.
     */
    private void reply(OperateCallback callback, int code, int resId) {
        callback.onResult(
                code,
                ResUtils.getString2(resId)

        );
    }
}
