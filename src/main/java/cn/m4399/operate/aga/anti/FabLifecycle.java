/*
 * Posts the device parameters with the user's state, real name and ID number. Only a response code
 * of 200 moves on; any other code fails the caller with that code and message. After a 200, the
 * user is queried again, and recheck is started with the fresh user before the caller is told of
 * success. The caller hears success whether or not that query worked, and recheck alone decides
 * whether the dialog is dismissed.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.Map;

import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

/**
 * Submits the real name and ID number typed in the anti-addiction real-name dialog. On success the
 * user is refreshed and anti-addiction re-checked, as after the foreign real-name page: other
 * dialogs are told to close, the login goes on when the check passes, and the dialog is dismissed.
 */
class FabLifecycle {
    private static final String REAL_NAME_URL = "https://m.operate-api.example/openapiv2/oauth-realName.html";

    /**
     * An empty marker carried as the data of a successful result.
     */
    static class VerifyResult {
    }

    static void verifyIdentity(final Activity activity, String realName, String idCardNo, final Dialog dialog,
                               Object extra, final ResultCallback<VerifyResult> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("realname", realName);
        params.put("idcard", idCardNo);
        Request.post()
                .setUrl(REAL_NAME_URL)
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(final Result<JsonResponse> result) {
                        // Only the response code is compared here, not isSuccess.
                        if (result.getCode() != 200) {
                            callback.onResult(new Result<VerifyResult>(result.getCode(), false, result.getMessage()));
                            return;
                        }
                        SdkProvider.getInstance().queryUser(new ResultCallback<UserModel>() {
                            @Override
                            public void onResult(Result<UserModel> user) {
                                // When the user query fails, recheck is skipped and the dialog
                                // stays open, though the caller still receives success because the
                                // submission passed.
                                if (user.isSuccess()) {
                                    recheck(activity, user.getData(), dialog);
                                }
                                // The success result carries the real-name answer's code and
                                // message, not the user query's.
                                callback.onResult(new Result<VerifyResult>(result.getCode(), true, result.getMessage(), new VerifyResult()));
                            }
                        });
                    }
                });
    }

    private static void recheck(final Activity activity, UserModel user, final Dialog dialog) {
        SdkProvider.getInstance().getAntiAddictionManager().verifyUser(user, false, true, new ResultCallback<PopupConfig3>() {
            @Override
            public void onResult(Result<PopupConfig3> result) {
                // An auth error leaves everything as it is: no broadcast, no release and no
                // dismiss.
                if (LoginChecks.isAuthError(result)) {
                    return;
                }
                // Other dialogs listening for ACTION_CLOSE are told to close before this dialog is
                // dismissed.
                activity.sendBroadcast(new Intent(CloseReceiverDialog.ACTION_CLOSE));
                if (LoginChecks.isCodeOk(result)) {
                    LoginChecks.checkPhoneBinding();
                }
                // release and dismiss run for every result that is not an auth error, whether or
                // not the check passed.
                SdkProvider.getInstance().getAntiAddictionManager().release();
                dialog.dismiss();
            }
        });
    }
}
