/*
 * Shows face-verification and intercept dialogs built from server JSON and runs the action bound
 * to each button. showFvPopup and showFvDialog open a status dialog. Every button there, or in a
 * narrative dialog opened from it, is routed through handleAction by its func string. That action
 * may open another dialog, start face detection, switch account, log out or kill the app. Face
 * detection with an order number hands off to VerifyCallback and PopupReloadCallback, which call
 * showFvDialog again with the new status. The caller's callback carries the outcome, and the
 * floating button is hidden while a status dialog shows and brought back by the closing actions.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.aga.anti.AuthDialogHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.FaceVerifyButton;
import cn.m4399.operate.fv.FaceVerifyDialogInfo;
import cn.m4399.operate.fv.FaceVerifyHelper;
import cn.m4399.operate.fv.FaceVerifyHelper.FaceVerifyScene;
import cn.m4399.operate.fv.FaceVerifyHelper.FaceVerifyStatus2;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyNarrativeDialog;
import cn.m4399.operate.fv.FaceVerifyStatusDialog;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FvPopupController {

    /**
     * Init is finished as failed and the user logged out before the dialogs close. Anti-addiction
     * is torn down and the user center is told to close after that.
     */
    private void logoutAndReset(Activity activity, Dialog firstDialog, Dialog secondDialog) {
        Initializer.finishInit(false, new UserInfo());
        OperateCenter.getInstance().logout();

        dismissBoth(firstDialog, secondDialog);
        SdkProvider.getInstance().getAntiAddictionManager().destroy();
        UserCenterHelper.sendCloseBroadcast(activity);
    }

    /**
     * firstDialog is the dialog whose button was pressed, and secondDialog is the dialog it was
     * opened from, or null when there is none.
     */
    private void handleAction(final Activity activity,
                              Dialog firstDialog, final Dialog secondDialog,
                              FaceVerifyButton button,
                              final FaceVerifyDialogInfo info,
                              final boolean passCallback,
                              final ResultCallback<Void> callback) {
        // func is matched as a string, and a value that matches no case does nothing, so the
        // dialogs stay open.
        switch (button.func) {
            case "wssfxx":
                // Opens the auth dialog and closes both face-verify dialogs without calling the
                // callback.
                AuthDialogHelper.showAuthDialog(activity);
                dismissBoth(firstDialog, secondDialog);
                break;
            case "face_detect":
                // The dialogs are not closed here; faceDetect shows a fresh status dialog once its
                // request answers.
                faceDetect(activity, firstDialog, button, info, callback);
                break;
            case "new_popups":
                // The narrative dialog is shown before the current dialogs close. It keeps
                // firstDialog as its own second dialog, so a pop_back pressed there shows this
                // dialog again.
                showPopups(activity, firstDialog, info, passCallback, callback);
                dismissBoth(firstDialog, secondDialog);
                break;
            case "go_to_gamebox":
                // Only opens the game box forums page: no dialog closes and the callback is not
                // called.
                new GameBoxLauncher()
                        .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_fv"))
                        .forums()
                        .showPage(SdkProvider.getInstance().getActivity());
                break;
            case "fv_exit_popup":
                // Success is reported before closing, and the floating button that showFvDialog
                // hid is shown again.
                callback.onResult(Result.SUCCESS);
                dismissBoth(firstDialog, secondDialog);
                SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                break;
            case "pop_back":
                // Steps back one level by closing the pressed dialog and showing the one it came
                // from. From a status dialog, secondDialog is null, so this only closes it.
                if (firstDialog != null) {
                    firstDialog.dismiss();
                }
                if (secondDialog != null) {
                    secondDialog.show();
                }
                break;
            case "exit_game":
                // The callback fails with code 3 and the user-invalid message before the logout
                // and teardown run.
                callback.onResult(new Result<>(
                        3, false, ResUtils.getStringId("m4399_ope_user_invalid")
                ));
                logoutAndReset(activity, firstDialog, secondDialog);
                break;
            case "exit_popup":
                // Closing waits on a server check of the current user, so the dialogs stay open
                // until it answers.
                verifyUserAndFinish(
                        activity, firstDialog, secondDialog,
                        passCallback, callback
                );
                break;
            case "switch_account":
                switchAccount(activity, firstDialog, secondDialog);
                break;
            // Anti-addiction is torn down before the app is killed.
            case "kill_process":
                SdkProvider.getInstance().getAntiAddictionManager().destroy();
                AppUtils.killApp(SdkProvider.getInstance().getActivity());
                break;
        }
    }

    /**
     * Both buttons of the narrative dialog go back into handleAction with that dialog as first and
     * the dialog that opened it as second. The same info, passCallback and callback are passed
     * along.
     */
    private void showPopups(Activity activity, Dialog firstDialog,
                            final FaceVerifyDialogInfo info,
                            final boolean passCallback,
                            final ResultCallback<Void> callback) {
        FaceVerifyNarrativeDialog newPopups =
                new FaceVerifyNarrativeDialog(activity, info,
                        (dialog, which) -> handleAction(
                                activity,
                                (FaceVerifyNarrativeDialog) dialog,
                                firstDialog,
                                info.button, info, passCallback,
                                callback
                        ),
                        (dialog, which) -> handleAction(
                                activity,
                                (FaceVerifyNarrativeDialog) dialog,
                                firstDialog,
                                info.secondButton, info, passCallback,
                                callback
                        ));
        newPopups.show();
    }

    /**
     * Shows a loading dialog while the anti-addiction manager checks the current user, then closes
     * it on the answer. An auth error only shows a toast and leaves both dialogs open. Any other
     * answer closes both dialogs before the callback is chosen.
     */
    private void verifyUserAndFinish(Activity activity, DialogInterface firstDialog,
                                     Dialog secondDialog,
                                     final boolean passCallback, final ResultCallback<Void> callback) {
        final ProgressDialog loadingDialog = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));
        SdkProvider.getInstance().getAntiAddictionManager().verifyUser(
                SdkProvider.getInstance().getUser(),
                true, false, new ResultCallback<PopupConfig3>() {
                    @Override
                    public void onResult(Result<PopupConfig3> result) {
                        loadingDialog.dismiss();
                        if (LoginChecks.isAuthError(result)) {
                            UiHelper.showToastText(result.getMessage());
                        } else {
                            dismissBoth(firstDialog, secondDialog);
                            if (LoginChecks.isCodeOk(result)) {//判断是否退出登录
                                LoginChecks.checkPhoneBinding();
                                // A code-OK answer reports success only when passCallback is set;
                                // otherwise it fails with code 3 and the preconditions message.
                                // Dialogs opened by showFvPopup start with passCallback false, so
                                // for them this fails even when the user check passes.
                                callback.onResult(passCallback ? Result.SUCCESS : new Result<>(
                                        3,
                                        false,
                                        ResUtils.getStringId("m4399_ope_fv_preconditions")
                                ));
                            } else if (!LoginChecks.hasExtraData(result)) {
                                // An answer that is neither OK nor carries extra data fails with
                                // the server message. An answer with extra data gets no callback
                                // here.
                                callback.onResult(new Result<>(
                                        3,
                                        false,
                                        result.getMessage()
                                ));
                            }
                            // Release and the floating button follow every answer that is not an
                            // auth error, whatever the callback received.
                            SdkProvider.getInstance().getAntiAddictionManager().release();
                            SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                        }
                    }
                });
    }

    /**
     * Starts login with mode 25. The dialogs close, and the floating button returns, only when the
     * new login succeeds; a failed login shows its message and leaves them open. The second
     * callback also brings the floating button back when its own result is a success.
     */
    private void switchAccount(Activity activity, DialogInterface firstDialog, DialogInterface secondDialog) {
        AccountFacade.loginWithCallback(
                activity,
                25,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            dismissBoth(firstDialog, secondDialog);
                            SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                        } else {
                            UiHelper.showToastText(result.getMessage());
                        }
                    }
                },
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                        }
                    }
                }
        );
    }

    private void faceDetect(final Activity activity, DialogInterface firstDialog, FaceVerifyButton button,
                            final FaceVerifyDialogInfo info,
                            final ResultCallback<Void> callback
    ) {
        // With no order number, it requests the face-verify status in the maintain state for the
        // pay scene. The returned status is shown in a new dialog with passCallback false.
        if (TextUtils.isEmpty(button.orderNo)) {
            FaceVerifyHelper.requestFaceVerify(
                    firstDialog,
                    FaceVerifyStatus2.maintain.name(),
                    FaceVerifyScene.pay.value,
                    new ResultCallback<FaceVerifyInfo>() {
                        @Override
                        public void onResult(Result<FaceVerifyInfo> result) {
                            showFvDialog(activity,
                                    result.getData(),
                                    info, false,
                                    callback
                            );
                        }
                    }
            );
        } else {
            // With an order number, the credential flow is launched for that order under the
            // current game key and uid. VerifyCallback gets the loading dialog to close and
            // firstDialog to pass on when it requests the new status.
            final ProgressDialog loadingDialog = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));
            SdkFacade.launchWithCredentials(
                    activity,
                    SdkProvider.getInstance().getServerInfo().gameKey,
                    SdkProvider.getInstance().getUser().uid,
                    button.orderNo,
                    new VerifyCallback(this, loadingDialog, firstDialog, activity, info, callback)
            );
        }
    }


    /**
     * Every button goes to handleAction with this dialog as first and no second dialog. The doubt
     * link opens customer service at info.link.url.
     */
    final void showFvDialog(final Activity activity,
                      FaceVerifyInfo info,
                      final FaceVerifyDialogInfo dialogInfo,
                      final boolean passCallback,
                      final ResultCallback<Void> callback) {
        //显示实况验证的弹窗
        FaceVerifyStatusDialog statusDialog = new FaceVerifyStatusDialog(
                activity, info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(
                                activity,
                                (FaceVerifyStatusDialog) dialog,
                                null,
                                info.primaryButton,
                                dialogInfo, passCallback,
                                callback
                        );
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(
                                activity,
                                (FaceVerifyStatusDialog) dialog,
                                null,
                                info.secondaryButton,
                                dialogInfo,
                                passCallback,
                                callback
                        );
                    }
                }
        );
        statusDialog.setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAction(
                                activity,
                                statusDialog,
                                null,
                                info.changeAccountButton,
                                dialogInfo,
                                passCallback,
                                callback
                        );
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAction(
                                activity,
                                statusDialog,
                                null,
                                info.closeButton,
                                dialogInfo,
                                passCallback,
                                callback
                        );
                    }
                })
                .setDoubtListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HtmlFullScreenFragment54.launcher()
                                .setFragmentClass(CustomerServiceFragment.class)
                                .setTitleRes(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                .setUrl(info.link.url)
                                .startFullscreen(activity, OperateActivity.class);
                    }
                });
        // While the dialog shows, a change of logged-in user fails the callback with code 3 and
        // closes the dialog. The observer removes itself on the first UserModel it receives, and
        // ignores any other argument.
        final Observer userObserver = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                if (arg instanceof UserModel) {//登录用户发生变化时，回调失败并关闭弹窗。
                    observable.deleteObserver(this);
                    if (statusDialog.isShowing()) {
                        callback.onResult(new Result<>(
                                3,
                                false,
                                ResUtils.getStringId("m4399_ope_user_invalid")
                        ));
                        statusDialog.dismiss();
                    }
                }
            }
        };
        // Adding the observer on show and removing it on dismiss limits it to the dialog's visible
        // life. The floating button is hidden here and is shown again only by the closing actions
        // in handleAction.
        statusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                SdkProvider.getInstance().addUserObserver(userObserver);
                SdkProvider.getInstance().getFloatButton().hideFab(FabController.FabReason.FV);
            }
        });
        statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().removeUserObserver(userObserver);
            }
        });
        statusDialog.show();
    }

    /**
     * Either dialog may be null, as with a status dialog, which has no second dialog.
     */
    private void dismissBoth(DialogInterface firstDialog, DialogInterface secondDialog) {
        if (firstDialog != null) {
            firstDialog.dismiss();
        }
        if (secondDialog != null) {
            secondDialog.dismiss();
        }
    }

    /**
     * 把数据以弹框的方式显示在界面上
     *
     * @param activity 界面实例
     * @param jsonObj  带显示的数据 JsonObject 对象
     */
    public void showFvPopup(final Activity activity, JSONObject jsonObj,
                            final ResultCallback<Void> callback) {
        // The close button's popupId, parsed into info first, names the sub-object of the same
        // JSON that dialogInfo is read from. If that key is missing, optJSONObject yields null.
        FaceVerifyInfo info = new FaceVerifyInfo();
        info.parse(jsonObj);
        FaceVerifyDialogInfo dialogInfo = new FaceVerifyDialogInfo();
        dialogInfo.parse(jsonObj.optJSONObject(info.closeButton.popupId));

        // The first status dialog always starts with passCallback false.
        showFvDialog(activity, info, dialogInfo, false, callback);
    }

    /**
     * Only two funcs act here. kill_process tears down anti-addiction and kills the app, and
     * exit_popup fails the callback and closes the dialog; any other value leaves the dialog open.
     */
    private void handleKillOrExit(String functionType, DialogInterface dialog, ResultCallback<Void> callback) {
        switch (functionType) {
            case "kill_process":
                SdkProvider.getInstance().getAntiAddictionManager().destroy();
                AppUtils.killApp(SdkProvider.getInstance().getActivity());
                break;
            case "exit_popup":
                callback.onResult(Result.FAILURE);
                dialog.dismiss();
                break;
        }
    }

    /**
     * Parses a PopupNotice and shows it in a PayInterceptDialog. Both of its buttons map their
     * func through handleKillOrExit, so a click either exits, kills the app or does nothing.
     */
    public void showPopupFromJson(Activity activity, JSONObject data, final ResultCallback<Void> callback) {
        final PopupNotice popup = new PopupNotice();
        popup.parse(data);
        new PayInterceptDialog(activity, popup,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleKillOrExit(popup.firstButton.func, dialog, callback);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleKillOrExit(popup.secondButton.func, dialog, callback);
                    }
                }
        ).show();
    }
}
