/*
 * Fetches verification-dialog config from the server and opens the matching dialog. showAuthDialog
 * opens a plain name-verification dialog. showAuthFlow runs on top of a countdown dialog and
 * chooses by the response's type field: type 4 hides the countdown and opens an OptionDialog, and
 * any other type opens the name dialog over it. While a flow dialog is open, a shared pending
 * callback lets outside code close it, and that callback is cleared when the dialog is dismissed.
 * Silent login through the account button closes the dialog and reports to the caller's callback.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.DialogConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.HashMap;

public class AuthDialogHelper {
    public static void showAuthDialog(final Activity owner) {
        // Only the close button is wired, with no close callback. The dialog therefore shows the
        // normal switch-account button, and tapping it does nothing.
        requestAuthInfo(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                if (result.isSuccess()) {
                    LoginConfig info = new LoginConfig();
                    info.parse(result.getData().getJson());

                    final AntiAuthDialog dialog = new AntiAuthDialog(owner, info);
                    dialog.setCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    public static void showAuthFlow(final Activity owner, final CountdownDialog countdownDialog,
                                    final ResultCallback<Void> closeCallback) {
        requestAuthInfo(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                if (result.isSuccess()) {
                    // The countdown is dismissed first on the type-4 path. The option dialog's
                    // cancel listener shows it again.
                    if (result.getData().getJson().optInt("type") == 4) {
                        countdownDialog.dismiss();
                        showForeignAuthDialog(owner, countdownDialog, result, closeCallback);
                    } else {
                        showNameAuthDialog(owner, countdownDialog, result, closeCallback);
                    }
                }
            }
        });
    }

    /**
     * Posts the device params plus the user's state and this key. The callback runs only when the
     * response code is 200; any other code shows a toast and the callback is never called.
     */
    private static void requestAuthInfo(final ResultCallback<JsonResponse> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_v2");

        Request.post()
                .setUrl("https://m.operate-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            UiHelper.showToastText(result.getMessage());
                        }
                    }
                });
    }

    private static void loginThenDismiss(final Activity owner, final DialogInterface dialog,
                                         final ResultCallback<Void> callback) {
        // On success the given dialog is closed and the callback, if any, is told. On failure only
        // a toast appears and the dialog stays open.
        AccountFacade.loginSilently(owner, 21, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    dialog.dismiss();

                    if (null != callback) {
                        callback.onResult(Result.SUCCESS);
                    }
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        });
    }

    /**
     * Uses a different key from requestAuthInfo and passes every result through unchanged,
     * including non-200 codes.
     */
    static void requestOkResult(final ResultCallback<DialogConfig> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_ok");

        Request.post()
                .setUrl("https://m.operate-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeTyped(DialogConfig.class, new ResultCallback<DialogConfig>() {
                    @Override
                    public void onResult(Result<DialogConfig> result) {
                        callback.onResult(result);
                    }
                });
    }

    private static void showNameAuthDialog(final Activity owner, final CountdownDialog countdownDialog,
                                           Result<JsonResponse> result, final ResultCallback<Void> closeCallback) {
        LoginConfig info = new LoginConfig();
        info.parse(result.getData().getJson());

        final AntiAuthDialog dialog = new AntiAuthDialog(owner, info);
        // The close button closes only this dialog and leaves the countdown showing. A successful
        // verification triggers the close callback, which closes both.
        dialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginThenDismiss(owner, dialog, closeCallback);
            }
        }).setCloseCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                dialog.dismiss();
                countdownDialog.dismiss();
            }
        });

        // Lets other code close both dialogs while this one is open. It is cleared again on
        // dismiss.
        SdkProvider.getInstance().setPendingCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                dialog.dismiss();
                countdownDialog.dismiss();
            }
        });

        // Each dismiss path, whether close, login, verification or the pending callback, ends in
        // this listener.
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().setPendingCallback(null);
            }
        });
    }

    private static void showForeignAuthDialog(final Activity owner, final CountdownDialog countdownDialog,
                                              Result<JsonResponse> result, final ResultCallback<Void> closeCallback) {
        PopupConfig info = new PopupConfig();
        info.parse(result.getData().getJson());

        final OptionDialog dialog = new OptionDialog(owner, info);
        // Close uses cancel() rather than dismiss(), so the cancel listener runs and the countdown
        // hidden in showAuthFlow returns.
        dialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginThenDismiss(owner, dialog, closeCallback);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Any exception from showing the countdown again is caught and printed, so the
                // cancel path does not crash.
                try {
                    countdownDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // dismiss() does not call the cancel listener. Closing through this callback, or through a
        // successful login, keeps the countdown hidden.
        SdkProvider.getInstance().setPendingCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().setPendingCallback(null);
            }
        });
    }
}
