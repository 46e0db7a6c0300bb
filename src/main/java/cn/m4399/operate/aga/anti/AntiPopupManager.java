/*
 * Decides how anti-addiction popups are shown and what their buttons do. Popup data arrives as a
 * map whose keys are popup ids and whose values are typed entries (login config, notice,
 * announcement, popup config, face-verify info and so on); the runtime type of an entry picks the
 * dialog or banner that shows it. Each button carries a `func` string that `handleAction` routes
 * to an action: exit, switch account, face verification, opening a follow-up popup from the same
 * map, or going back to the dialog underneath. At most one tracked dialog (`currentDialog`) and
 * one banner (`currentBubble`) are kept, and most show methods dismiss the old ones before they
 * build new ones. Entries that `dispatchAction` does not show itself are handed to the `AntiView`
 * listener.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.SdkFacade;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.CloseButton;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.AnnouncementItem;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.PopupResponse;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.FaceVerifyBubble;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.Notice;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.fv.FaceVerifyDialogInfo;
import cn.m4399.operate.fv.FaceVerifyButton;
import cn.m4399.operate.fv.FaceVerifyHelper;
import cn.m4399.operate.fv.FaceVerifyHelper.FaceVerifyScene;
import cn.m4399.operate.fv.FaceVerifyHelper.FaceVerifyStatus2;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyTipInfo;
import cn.m4399.operate.fv.FaceVerifyNarrativeDialog;
import cn.m4399.operate.fv.FaceVerifyStatusDialog;

import java.util.Map;

class AntiPopupManager {
    /**
     * The full-screen dialog this manager is tracking; `isShowing`, `dismissCurrent` and `release`
     * all work on it, and the show methods overwrite it.
     */
    private Dialog currentDialog;
    /**
     * Prompt from `showPrompt`; while it is non-null, further `showPrompt` calls do nothing, so
     * `dismissLoading` resets it to null.
     */
    private cn.m4399.operate.aga.anti.ProgressDialog promptDialog;
    private final AntiView listener;
    /**
     * Package-visible because `BubbleCallback` passes it to the link router when a link inside the
     * banner is tapped.
     */
    BannerNotification currentBubble;
    private int bubbleSize;
    /**
     * Created on first use and reused for every `showExitPopup` call.
     */
    private ProgressDialog loadingDialog;
    /**
     * Loading indicator shown while face verification with an order number runs; created on first
     * use, like `loadingDialog`.
     */
    private ProgressDialog verifyLoadingDialog;
    /**
     * Set through `setLoginMode`; it picks the login or play scene for face verification requests.
     */
    private boolean loginMode;

    AntiPopupManager(AntiView listener) {
        this.listener = listener;
    }

    /**
     * Looks up the entry stored under `ops` (a popup id) and routes it by type. Only an
     * `AnnouncementItem` is shown here directly; the other known types go to the listener. A
     * missing map or key does nothing.
     */
    private void dispatchAction(Map<String, Object> targetV1, String ops) {
        Activity activity = SdkProvider.getInstance().getActivity();
        if (targetV1 == null || !targetV1.containsKey(ops)) {
            return;
        }
        Object data = targetV1.get(ops);
        // Every branch except `NoticeInfo` switches anti-addiction on before it hands the data
        // over.
        if (data instanceof LoginConfig) {
            SdkProvider.getInstance().getAntiAddictionManager().setAntiEnabled(true);
            this.listener.onNoticeData((LoginConfig) data, targetV1);
            return;
        }
        if (data instanceof NoticeInfo) {
            this.listener.onResultData((NoticeInfo) data, targetV1);
            return;
        }
        if (data instanceof AnnouncementItem) {
            SdkProvider.getInstance().getAntiAddictionManager().setAntiEnabled(true);
            showVisitorDialog(activity, null, targetV1, (AnnouncementItem) data);
        } else if (data instanceof Notice) {
            SdkProvider.getInstance().getAntiAddictionManager().setAntiEnabled(true);
            this.listener.onRefreshData((Notice) data, targetV1);
        } else if (data instanceof PopupConfig) {
            SdkProvider.getInstance().getAntiAddictionManager().setAntiEnabled(true);
            this.listener.onPopupData((PopupConfig) data, targetV1);
        }
    }

    /**
     * Hides whatever dialog and banner are current so the next one does not stack on top of them.
     * The fields are not cleared; the callers assign the new dialog straight after.
     */
    private void dismissCurrent() {
        if (this.bubbleSize <= 0) {
            // Unit 1 is `TypedValue.COMPLEX_UNIT_DIP`, so this stores 100dp converted to pixels
            // for the current display, computed only once while the field is still 0.
            this.bubbleSize = (int) TypedValue.applyDimension(1, 100.0F, ResUtils.getDisplayMetrics2());
        }
        Dialog dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        BannerNotification bannerNotification = this.currentBubble;
        if (bannerNotification != null) {
            bannerNotification.dismiss();
        }
    }

    /**
     * Closes the prompt from `showPrompt` and clears the field so a later prompt can be created;
     * exceptions from `dismiss` are only printed.
     */
    private void dismissLoading() {
        try {
            if (this.promptDialog != null) {
                this.promptDialog.dismiss();
                this.promptDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts `CloseReceiverDialog.ACTION_CLOSE` so that dialogs listening for that action
     * close themselves before a countdown dialog appears.
     */
    private void sendCloseBroadcast(Activity currentActivity) {
        Intent intent = new Intent(CloseReceiverDialog.ACTION_CLOSE);
        currentActivity.sendBroadcast(intent);
    }

    /**
     * Ends the session: init is reported as failed with an empty user, the account is logged out,
     * both dialogs are closed, the anti-addiction manager is destroyed and a user-center close
     * broadcast is sent.
     */
    private void exitGame(Activity context, Dialog dialog, Dialog logo) {
        Initializer.finishInit(false, new UserInfo());
        OperateCenter.getInstance().logout();
        dismissDialogs(dialog, logo);
        SdkProvider.getInstance().getAntiAddictionManager().destroy();
        UserCenterHelper.sendCloseBroadcast(context);
    }

    /**
     * Starts a login with `loginLock` as the mode value. The popups are closed only on a
     * successful login; on failure they stay up and the message is shown as a toast.
     */
    private void switchAccount(Activity activity, Dialog dialog, Dialog logo, int loginLock) {
        AccountFacade.loginWithCallback(activity, loginLock, new ResultCallback<UserModel>() {
            @Override // cn.m4399.operate.support.ResultCallback
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    AntiPopupManager.this.dismissDialogs(dialog, logo);
                    SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        }, new ResultCallback<Void>() {
            // Second callback: the floating button is also shown again when this step reports
            // success.
            @Override // cn.m4399.operate.support.ResultCallback
            public void onResult(Result<Void> response) {
                if (response.isSuccess()) {
                    SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                }
            }
        });
    }

    /**
     * Handles a press on a `CloseButton`; it has no order number and passes 23 as the login value
     * for `switch_account`.
     */
    private void onButtonAction(final Activity activity, final Dialog dialog, final Dialog logo, CloseButton func, Map<String, Object> view) {
        handleAction(activity, dialog, logo, func.func, func.popupId, null, view, 23);
    }

    /**
     * Handles a press on a `FaceVerifyButton`; its order number goes on to face verification, and
     * it passes 25 as the login value.
     */
    private void onBubbleAction(final Activity activity, final Dialog dialog, final Dialog logo, FaceVerifyButton func, Map<String, Object> view) {
        handleAction(activity, dialog, logo, func.func, func.popupId, func.orderNo, view, 25);
    }

    /**
     * `dialog` is the popup that was pressed and `logo` is the one it was opened from (may be
     * null). `mapParam` is the popup map that was delivered together with them, used to find
     * follow-up popups. An unknown `func` does nothing.
     */
    private void handleAction(final Activity activity, final Dialog dialog, final Dialog logo, String func, String popupId, String orderNo, Map<String, Object> mapParam, int targetIntent) {
        switch (func) {
            case "face_detect":
                showFaceDetect(dialog, orderNo, mapParam);
                return;
            case "exit_game":
                exitGame(activity, dialog, logo);
                return;
            case "wssfxx":
                AuthDialogHelper.showAuthDialog(activity);
                return;
            case "switch_account":
                switchAccount(activity, dialog, logo, targetIntent);
                return;
            // Closes the face-verify popups without a new verification and hands the map back to
            // the listener before the phone-binding check and showing the floating button again.
            case "fv_exit_popup":
                this.listener.onData(mapParam);
                dismissDialogs(dialog, logo);
                LoginChecks.checkPhoneBinding();
                SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                return;
            case "go_to_gamebox":
                new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_aga")).forums().showPage(SdkProvider.getInstance().getActivity());
                return;
            case "exit_popup":
                showExitPopup(activity, dialog, logo, mapParam);
                return;
            // Goes back one step: closes this popup and shows again the parent popup it was opened
            // from, if there is one.
            case "pop_back":
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (logo != null) {
                    logo.show();
                    return;
                }
                return;
            // The new popup is built before the current pair is dismissed, and `dialog` becomes
            // its parent, so a later `pop_back` on the new popup can show `dialog` again.
            case "new_popups":
                showNewPopups(activity, dialog, mapParam, popupId);
                dismissDialogs(dialog, logo);
                return;
            // The anti-addiction manager is destroyed before the app process is killed.
            case "kill_process":
                SdkProvider.getInstance().getAntiAddictionManager().destroy();
                AppUtils.killApp(SdkProvider.getInstance().getActivity());
                return;
            default:
        }
    }

    /**
     * Verifies the user again before it lets the popup close. On an auth error only a toast is
     * shown and the dialogs stay open. Otherwise the listener gets the map, the dialogs close, the
     * phone-binding check runs only for success or pending results, and the manager is released.
     */
    private void showExitPopup(Activity activity, Dialog dialog, Dialog another, Map<String, Object> map) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        }
        this.loadingDialog.show();
        SdkProvider.getInstance().getAntiAddictionManager().verifyUser(SdkProvider.getInstance().getUser(), true, false, new ResultCallback<PopupConfig3>() {
            @Override // cn.m4399.operate.support.ResultCallback
            public void onResult(Result<PopupConfig3> result) {
                AntiPopupManager.this.loadingDialog.dismiss();
                if (LoginChecks.isAuthError(result)) {
                    UiHelper.showToastText(result.getMessage());
                    return;
                }
                AntiPopupManager.this.listener.onData(map);
                AntiPopupManager.this.dismissDialogs(dialog, another);
                if (LoginChecks.isSuccessOrPending(result)) {
                    LoginChecks.checkPhoneBinding();
                }
                SdkProvider.getInstance().getAntiAddictionManager().release();
                SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
            }
        });
    }

    /**
     * Shows an announcement popup. It is not stored in `currentDialog`, so `isShowing` and
     * `release` do not see it. Each of its two buttons is passed to `onButtonAction` with
     * `targetV0` as its parent.
     */
    private void showVisitorDialog(Activity activity, Dialog targetV0, Map<String, Object> mapParam, AnnouncementItem ot) {
        new AntiWarnDialog(activity, ot, new BaseDialog.Params().setLayout(ResUtils.getLayoutId("m4399_ope_aga_visitor_dialog")).setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_big")).setNegativeButtonText(ot.getNegativeText(), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                AntiPopupManager.this.onButtonAction(activity, (AntiWarnDialog) dialog, targetV0, ot.getFirstButton(), mapParam);
            }
        }).setPositiveButtonText(ot.getPositiveText(), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                AntiPopupManager.this.onButtonAction(activity, (AntiWarnDialog) dialog, targetV0, ot.getSecondButton(), mapParam);
            }
        })).show();
    }

    /**
     * Shows the entry stored under `popupId` as a follow-up popup, with `targetV0` as its parent.
     * Unlike `dispatchAction`, it shows every known type itself, including the two face-verify
     * types; unknown types and missing keys are ignored.
     */
    private void showNewPopups(Activity activity, Dialog targetV0, Map<String, Object> targetV1, String popupId) {
        if (targetV1 == null || !targetV1.containsKey(popupId)) {
            return;
        }
        Object data = targetV1.get(popupId);
        if (data instanceof LoginConfig) {
            showTipDialog((LoginConfig) data, targetV1, targetV0);
            return;
        }
        if (data instanceof NoticeInfo) {
            showBubble((NoticeInfo) data, targetV1);
            return;
        }
        if (data instanceof AnnouncementItem) {
            showVisitorDialog(activity, targetV0, targetV1, (AnnouncementItem) data);
            return;
        }
        if (data instanceof Notice) {
            showDialogInUI((Notice) data, targetV1);
            return;
        }
        if (data instanceof PopupConfig) {
            showOptionDialog((PopupConfig) data, targetV1, targetV0);
        } else if (data instanceof FaceVerifyInfo) {
            showConfirmDialog((FaceVerifyInfo) data, targetV1);
        } else if (data instanceof FaceVerifyDialogInfo) {
            showPopup((FaceVerifyDialogInfo) data, targetV1, targetV0);
        }
    }

    /**
     * Opens a forum post. When the game box app can resolve its router action and the post has a
     * nonzero `tid`, the post opens in that app; otherwise the post URL opens in a full-screen web
     * page. A dead activity or a null forum is only logged.
     */
    final void openPage(Activity activity, ForumInfo forum) {
        if (!AppChecker.isActivityAlive(activity)) {
            AntiManager.LOG.debugObj("WARNING:  error for activity is null");
        } else if (forum == null) {
            AntiManager.LOG.debugObj("WARNING:  error for entity is null");
        } else if (AppChecker.canResolvePackageAction("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter") && forum.tid != 0) {
            // The game box app is installed: open the post inside it
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_aga")).postDetail(forum.tid, forum.forumsId, "extra_main_anti").showPage(activity);
        } else {
            // Web fallback, also used when `tid` is 0 even if the game box is installed.
            HtmlFullScreenFragment54.launcher().setFragmentClass(BBSFragment.class).setTitle(forum.name).setNavigation(1).setUrl(forum.url).startFullscreen(activity, OperateActivity.class);
        }
    }

    /**
     * Null-tolerant dismissal of a popup and its parent.
     */
    private void dismissDialogs(Dialog targetV0, Dialog targetV1) {
        if (targetV0 != null) {
            targetV0.dismiss();
        }
        if (targetV1 != null) {
            targetV1.dismiss();
        }
    }

    /**
     * Runs face verification and then shows the status dialog built from the server reply. Without
     * an order number it only asks the server for the current status. With one, it first runs the
     * face-verification flow for that order and reports its outcome.
     */
    private void showFaceDetect(final DialogInterface dialog, String orderNo, final Map<String, Object> mapParam) {
        // Re-read on each call, so a `setLoginMode` change applies to the next verification.
        FaceVerifyScene scene = this.loginMode ? FaceVerifyScene.login : FaceVerifyScene.play;
        if (TextUtils.isEmpty(orderNo)) {
            FaceVerifyHelper.requestFaceVerify(dialog, FaceVerifyStatus2.maintain.name(), scene.value, new ResultCallback<FaceVerifyInfo>() {
                @Override // cn.m4399.operate.support.ResultCallback
                public void onResult(Result<FaceVerifyInfo> result) {
                    AntiPopupManager.this.showConfirmDialog(result.getData(), mapParam);
                }
            });
            return;
        }
        // Uses the current SDK activity, not the dialog's owner, to show the loading dialog and
        // launch the flow.
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (this.verifyLoadingDialog == null) {
            this.verifyLoadingDialog = new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        }
        this.verifyLoadingDialog.show();
        SdkFacade.launchWithCredentials(activity, SdkProvider.getInstance().getServerInfo().gameKey, SdkProvider.getInstance().getUser().uid, orderNo, new cn.m4399.operate.ResultCallback() {
            @Override // cn.m4399.operate.ResultCallback
            public void onResult(int code, String msg, String result) {
                AntiPopupManager.this.verifyLoadingDialog.dismiss();
                // Code 184 stops here with a toast; no status is sent and no status dialog
                // appears.
                if (code == 184) {
                    UiHelper.showToastText(msg);
                    return;
                }
                // Example: code 200 becomes `success`, 201 becomes `limit`, and any other code,
                // for example 500, becomes `fail`.
                final String status = code == 200 ? FaceVerifyStatus2.success.name() : code == 201 ? FaceVerifyStatus2.limit.name() : FaceVerifyStatus2.fail.name();
                FaceVerifyHelper.requestFaceVerify(dialog, status, (AntiPopupManager.this.loginMode ? FaceVerifyScene.login : FaceVerifyScene.play).value, new ResultCallback<FaceVerifyInfo>() {
                    @Override // cn.m4399.operate.support.ResultCallback
                    public void onResult(Result<FaceVerifyInfo> result2) {
                        AntiPopupManager.this.showConfirmDialog(result2.getData(), mapParam);
                    }
                });
            }
        });
    }

    /**
     * Shows the face-verify narrative popup with two buttons; both go through `onBubbleAction`
     * with `targetV2` as the parent for `pop_back`.
     */
    private void showPopup(final FaceVerifyDialogInfo info, Map<String, Object> targetV1, final Dialog targetV2) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (AppChecker.isActivityAlive(activity)) {
            // Runs only while the activity is alive; otherwise nothing is dismissed and nothing is
            // shown.
            dismissCurrent();
            this.currentDialog = new FaceVerifyNarrativeDialog(activity, info, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    AntiPopupManager.this.onBubbleAction(activity, (FaceVerifyNarrativeDialog) dialog, targetV2, info.button, targetV1);
                }
            }, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    AntiPopupManager.this.onBubbleAction(activity, (FaceVerifyNarrativeDialog) dialog, targetV2, info.secondButton, targetV1);
                }
            });
            this.currentDialog.show();
        }
    }

    /**
     * Replaces the current banner with one for `noticeInfo`. Links inside it go through
     * `BubbleCallback`; the positive button appears only when its `func` is non-empty.
     */
    public void showBubble(final NoticeInfo noticeInfo, final Map<String, Object> mapParam) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        AntiManager.LOG.debugObj("showBubbleInUI->{0}", noticeInfo);
        BannerNotification bannerNotification = this.currentBubble;
        if (bannerNotification != null) {
            bannerNotification.dismiss();
        }
        // The new banner is stored before the button is set, because the click handler below
        // dismisses whatever `currentBubble` holds at click time.
        this.currentBubble = AntiBubbleBuilder.createBannerBubble(activity, noticeInfo, new BubbleCallback(this, activity, noticeInfo));
        final CloseButton button = noticeInfo.buttons;
        if (!TextUtils.isEmpty(button.func)) {
            this.currentBubble.setPositiveText(Html.fromHtml(button.name), new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // Banner buttons have no dialog or parent, so actions like `pop_back` do
                    // nothing and `new_popups` opens a popup without a parent.
                    AntiPopupManager.this.onButtonAction(activity, null, null, button, mapParam);
                    AntiPopupManager.this.currentBubble.dismiss();
                }
            });
        }
    }

    /**
     * Must be called before face verification starts to pick the login rather than the play scene.
     */
    void setLoginMode(boolean easeIn) {
        this.loginMode = easeIn;
    }

    /**
     * Tears down everything this manager shows: the tracked dialog, every banner through
     * `dismissAll`, and the prompt; any exception is printed and ignored.
     */
    public void release() {
        try {
            if (this.currentDialog != null) {
                this.currentDialog.dismiss();
            }
            if (this.currentBubble != null) {
                this.currentBubble.dismissAll();
            }
            dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for the tracked dialog, so announcement popups and banners are not counted.
     */
    boolean isShowing() {
        return this.currentDialog != null && this.currentDialog.isShowing();
    }

    public void dismissPrompt() {
        dismissLoading();
    }

    /**
     * Face-verify tip banner, built the same way as `showBubble` but with `FaceVerifyButton`, so
     * its button goes through `onBubbleAction` and carries the order number.
     */
    public void showBubbleEntity(FaceVerifyTipInfo info, final Map<String, Object> mapParam) {
        // While a tracked dialog is visible and anti-addiction is open, a new popup is dropped
        // instead of replacing it.
        if (isShowing() && SdkProvider.getInstance().getAntiAddictionManager().isOpen()) {
            return;
        }
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        BannerNotification bannerNotification = this.currentBubble;
        if (bannerNotification != null) {
            bannerNotification.dismiss();
        }
        this.currentBubble = new FaceVerifyBubble().createBubble(activity, info);
        final FaceVerifyButton button = info.button;
        if (!TextUtils.isEmpty(button.func)) {
            this.currentBubble.setPositiveText(Html.fromHtml(button.name), new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    AntiPopupManager.this.onBubbleAction(activity, null, null, button, mapParam);
                    AntiPopupManager.this.currentBubble.dismiss();
                }
            });
        }
    }

    /**
     * Shows the face-verification result dialog. It has no parent popup, and it replaces the
     * current dialog without the "already showing" check used by the other show methods.
     * Anti-addiction is switched on before the dialog is built.
     */
    public void showConfirmDialog(final FaceVerifyInfo info, final Map<String, Object> mapParam) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        dismissCurrent();
        SdkProvider.getInstance().getAntiAddictionManager().setAntiEnabled(true);
        this.currentDialog = new FaceVerifyStatusDialog(activity, info, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                AntiPopupManager.this.onBubbleAction(activity, (FaceVerifyStatusDialog) dialog, null, info.primaryButton, mapParam);
            }
        }, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                AntiPopupManager.this.onBubbleAction(activity, (FaceVerifyStatusDialog) dialog, null, info.secondaryButton, mapParam);
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Reads `currentDialog` at click time, because these view listeners do not receive
                // the dialog as a parameter.
                AntiPopupManager.this.onBubbleAction(activity, AntiPopupManager.this.currentDialog, null, info.changeAccountButton, mapParam);
            }
        }).setCloseListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                AntiPopupManager.this.onBubbleAction(activity, AntiPopupManager.this.currentDialog, null, info.closeButton, mapParam);
            }
        }).setDoubtListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The doubt link opens the `info.link.url` page in a full-screen customer-service
                // page; it does not close the dialog.
                HtmlFullScreenFragment54.launcher().setFragmentClass(CustomerServiceFragment.class).setTitleRes(ResUtils.getStringId("m4399_ope_index_customer_service_web_title")).setUrl(info.link.url).startFullscreen(activity, OperateActivity.class);
            }
        });
        // The floating button is hidden only once the dialog is actually shown.
        this.currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public void onShow(DialogInterface dialog) {
                SdkProvider.getInstance().getFloatButton().hideFab(FabController.FabReason.FV);
            }
        });
        this.currentDialog.show();
    }

    /**
     * Shows a prompt for `response`; when the prompt completes, it is closed and the map entry for
     * `response.popupId` is dispatched. A call made while a prompt is pending is ignored.
     */
    public void showPrompt(final PopupResponse response, final Map<String, Object> data) {
        if (this.promptDialog == null) {
            this.promptDialog = new cn.m4399.operate.aga.anti.ProgressDialog(SdkProvider.getInstance().getActivity(), response, new ResultCallback<Void>() {
                @Override // cn.m4399.operate.support.ResultCallback
                public void onResult(Result<Void> result) {
                    // The prompt is cleared before dispatching, so a popup reached through the
                    // dispatch can start a new prompt.
                    AntiPopupManager.this.dismissLoading();
                    AntiPopupManager.this.dispatchAction(data, response.popupId);
                }
            });
            this.promptDialog.show();
        }
    }

    /**
     * Shows the authentication popup for a `LoginConfig`; `dialog` becomes the parent for its
     * close and switch-account buttons.
     */
    public void showTipDialog(final LoginConfig data, final Map<String, Object> mapParam, final Dialog dialog) {
        if (isShowing() && SdkProvider.getInstance().getAntiAddictionManager().isOpen()) {
            return;
        }
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        dismissCurrent();
        // The builder returns the dialog itself, so the listeners are attached before it is stored
        // and shown.
        this.currentDialog = new AntiAuthDialog(activity, data).setCloseClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // `currentDialog` is read at click time; if another popup has replaced it since,
                // the action targets that newer dialog.
                AntiPopupManager.this.onButtonAction(activity, AntiPopupManager.this.currentDialog, dialog, data.closeButton, mapParam);
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                AntiPopupManager.this.onButtonAction(activity, AntiPopupManager.this.currentDialog, dialog, data.switchAccountButton, mapParam);
            }
        });
        // Each showing of this dialog reports an event through `AntiReporter`.
        this.currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public void onShow(DialogInterface dialog2) {
                AntiReporter.reportEvent();
            }
        });
        this.currentDialog.show();
    }

    /**
     * Shows a `Notice` as a countdown dialog. Its link opens the forum page, and its two buttons
     * run their actions without a parent. If the activity is dead, it only logs.
     */
    public void showDialogInUI(final Notice notice, final Map<String, Object> mapParam) {
        AntiManager.LOG.debugObj("showDialogInUI->{0}", notice);
        if (isShowing() && SdkProvider.getInstance().getAntiAddictionManager().isOpen()) {
            return;
        }
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            AntiManager.LOG.debugObj("activity is null or isFinishing");
        } else {
            dismissCurrent();
            // Dialogs of other types that listen for the close action are closed first, so the
            // countdown dialog is the only one left.
            sendCloseBroadcast(activity);
            this.currentDialog = new CountdownDialog(activity, notice, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    AntiPopupManager.this.openPage(activity, notice.link);
                }
            }, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    AntiPopupManager.this.onButtonAction(activity, (CountdownDialog) dialog, null, notice.getFirstButton(), mapParam);
                }
            }, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    AntiPopupManager.this.onButtonAction(activity, (CountdownDialog) dialog, null, notice.getSecondButton(), mapParam);
                }
            });
            this.currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override // android.content.DialogInterface.OnShowListener
                public void onShow(DialogInterface dialog) {
                    AntiReporter.reportEvent();
                }
            });
            this.currentDialog.show();
        }
    }

    /**
     * Same flow as `showTipDialog`, but for a `PopupConfig` shown in an `OptionDialog`.
     */
    public void showOptionDialog(final PopupConfig data, final Map<String, Object> mapParam, final Dialog dialog) {
        if (isShowing() && SdkProvider.getInstance().getAntiAddictionManager().isOpen()) {
            return;
        }
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        dismissCurrent();
        this.currentDialog = new OptionDialog(activity, data).setCloseClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                AntiPopupManager.this.onButtonAction(activity, AntiPopupManager.this.currentDialog, dialog, data.closeButton, mapParam);
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                AntiPopupManager.this.onButtonAction(activity, AntiPopupManager.this.currentDialog, dialog, data.switchAccountButton, mapParam);
            }
        });
        this.currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public void onShow(DialogInterface dialog2) {
                AntiReporter.reportEvent();
            }
        });
        this.currentDialog.show();
    }
}
