/*
 * Bridges page script running in the web view to native SDK screens and state, so the page can
 * open dialogs, change account state and read settings. Methods called by script arrive on the
 * WebView bridge thread, so most post their work to the activity's UI thread and report back
 * through alWebView.callJsMethod, often by asking the page to run
 * opeApi.personalSettingLayoutRefresh. Face verification is a loop: faceVerify maps the credential
 * result to a status, fVStatusHandle shows a status dialog, and its buttons go through setOnClick.
 * setOnClick can start faceVerify again, switch account or re-verify the user. The getters answer
 * on the calling thread straight from the SdkProvider singleton, and the four fields are fixed at
 * construction and shared by every call.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.SdkFacade;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.component.FullscreenImageDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.dll.DllRuntime;
import cn.m4399.operate.extension.fab.FlipSupport;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.fv.FaceVerifyHelper;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyStatusDialog;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.main.authenticate.Authenticator;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.BindPhoneReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Page script finds these methods by name through reflection, so the class and its members must
 * keep their names when the build shrinks or renames code.
 */
@Keep
public class UserCenterJsInterface extends BasicJsProvider {
    private final Activity activity;
    private final AlWebView alWebView;
    /**
     * Passed to the page unchanged as the "cid" entry of sdk().
     */
    private final String cid;
    /**
     * Host dialog of the web view; sdk() sizes itself from its window and picks the coupon source
     * label from its type.
     */
    private final Dialog dialog;

    /**
     * dialog may be null; openNewWindow and sdk() check for that, but hidePlaceholder uses it
     * directly.
     */
    public UserCenterJsInterface(Activity activity, @NonNull AlWebView alWebView, Dialog dialog, String cid) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
    }

    /**
     * Opens the system Settings screen; the intent is started from the UI thread like the other UI
     * actions here.
     */
    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Re-verifies the current user with the anti-addiction manager behind a loading dialog. On an
     * auth error the status dialog stays open and only a toast appears. On any other result the
     * dialog closes, the page refreshes and the float button returns, undoing the hide done when
     * the status dialog was shown.
     */
    private void exitPopupHandle(Activity activity, DialogInterface dialog) {
        ProgressDialog loading = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));
        SdkProvider.getInstance().getAntiAddictionManager().verifyUser(SdkProvider.getInstance().getUser(), true, false, new ResultCallback<PopupConfig3>() {
            @Override
            public void onResult(Result<PopupConfig3> result) {
                // Dismissed first so the spinner never outlives the request, whatever the outcome.
                loading.dismiss();
                if (LoginChecks.isAuthError(result)) {
                    UiHelper.showToastText(result.getMessage());
                } else {
                    dialog.dismiss();
                    alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                    // Phone binding is checked and the manager released only on success or
                    // pending, not on other non-auth failures.
                    if (LoginChecks.isSuccessOrPending(result)) {
                        LoginChecks.checkPhoneBinding();
                        SdkProvider.getInstance().getAntiAddictionManager().release();
                    }
                    SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.FV);
                }
            }
        });
    }

    /**
     * Fetches the display details for a verification status in the settings scene and shows them
     * in a status dialog. The primary, secondary and change-account buttons each pass their
     * server-supplied func and orderNo to setOnClick, so the server decides what every button
     * does.
     */
    private void fVStatusHandle(String status) {
        FaceVerifyHelper.requestFaceVerify(null, status, FaceVerifyHelper.FaceVerifyScene.setting.value, new ResultCallback<FaceVerifyInfo>() {
            @Override
            public void onResult(Result<FaceVerifyInfo> result) {
                FaceVerifyInfo info = result.getData();
                FaceVerifyStatusDialog statusDialog = new FaceVerifyStatusDialog(activity, info,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnClick(activity, (FaceVerifyStatusDialog) dialog, info.primaryButton.func, info.primaryButton.orderNo);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnClick(activity, (FaceVerifyStatusDialog) dialog, info.secondaryButton.func, info.secondaryButton.orderNo);
                            }
                        }
                );
                statusDialog.setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOnClick(activity, statusDialog, info.changeAccountButton.func, info.changeAccountButton.orderNo);
                    }
                }).setDoubtListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The question link opens the customer service page at info.link.url in a
                        // full-screen fragment instead of acting on the dialog.
                        HtmlFullScreenFragment54.builder()
                                .fragment(CustomerServiceFragment.class)
                                .title(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                .url(info.link.url)
                                .start(activity, OperateActivity.class);
                    }
                });
                // The float button is hidden while the dialog is up; in this class only
                // exitPopupHandle shows it again.
                statusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        SdkProvider.getInstance()
                                .getFloatButton().hideFab(FabController.FabReason.FV);
                    }
                });
                statusDialog.show();
            }
        });
    }

    /**
     * Dispatches on the func string sent for a status dialog button, and an unknown func does
     * nothing, leaving the dialog open. Click handlers run on the UI thread, so runOnUiThread
     * inside faceVerify runs at once and its loading dialog appears before this dialog is
     * dismissed.
     */
    private void setOnClick(Activity activity, Dialog dialog, String func, String orderNo) {
        switch (func) {
            case "face_detect":
                faceVerify(orderNo);
                dialog.dismiss();
                break;
            // Dismisses and tears down anti-addiction before killing the app of the provider's
            // activity.
            case "kill_process":
                dialog.dismiss();
                SdkProvider.getInstance().getAntiAddictionManager().destroy();
                AppUtils.killApp(SdkProvider.getInstance().getActivity());
                break;
            // Marks init finished with a failed flag and an empty UserInfo, logs out, then closes
            // the SDK windows by broadcast.
            case "exit_game":
                Initializer.finishInit(false, new UserInfo());
                OperateCenter.getInstance().logout();
                dialog.dismiss();
                SdkProvider.getInstance().getAntiAddictionManager().destroy();
                UserCenterHelper.sendCloseBroadcast(activity);
                break;
            // This case and exit_popup leave dismissal to their async callbacks, so the dialog
            // stays up when the request fails.
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                break;
            // Opens the forums page of the game box; the status dialog is not dismissed.
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_index"))
                        .forums()
                        .showPage(SdkProvider.getInstance().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Runs the authenticator and passes its code and message to the script function whose name is
     * callbackId.
     */
    @JavascriptInterface
    public void authenticate(final String callbackId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Authenticator().start(activity, new OperateCallback() {
                    @Override
                    public void onResult(int code, @Nullable String msg) {
                        alWebView.callJsMethod(callbackId, code, msg);
                    }
                });
            }
        });
    }

    /**
     * Opens the ID card binding page; the callback refreshes the page whatever the result holds.
     */
    @JavascriptInterface
    public void bindIdCardClick(final String title, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {
                    NewBindIdCardFragment
                            .open(activity, title, content, new ResultCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                                }
                            });
                }
            }
        });
    }

    /**
     * Parses on the bridge thread, so malformed data throws JSONException back to the caller
     * before anything is posted. Missing keys give empty strings, and a close button is shown only
     * when "btn_x" is an object. Only the first button and its first url entry are read: for
     * {"buttons":[{"name":"Go","url":[{"value":"u"}]}]} btnName is "Go" and btnUrl is "u", and
     * without buttons both stay "".
     */
    @JavascriptInterface
    public void bindPhone(String data) throws JSONException {
        final JSONObject json = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = json.optString("title");
                boolean isCancel = json.optJSONObject("btn_x") != null;
                String content = json.optString("content");
                JSONArray buttons = json.optJSONArray("buttons");
                String btnName = "";
                String btnUrl = "";
                if (buttons != null) {
                    JSONObject firstButton = buttons.optJSONObject(0);
                    if (firstButton != null) {
                        btnName = firstButton.optString("name");
                        JSONArray buttonUrls = firstButton.optJSONArray("url");
                        if (buttonUrls != null && buttonUrls.optJSONObject(0) != null) {
                            btnUrl = buttonUrls.optJSONObject(0).optString("value");
                        }
                    }
                }
                CouponVerifyDialog dialog = new CouponVerifyDialog(activity, title, content, btnName, btnUrl, isCancel, new ResultCallback<Void>
                        () {
                    @Override
                    public void onResult(Result<Void> result) {
                        // Success is reported to opeApi inside the frame named couponIframe, not
                        // to the top-level page.
                        alWebView.evaluateJavascript("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()", null);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shows the phone binding dialog and reacts only when it closes.
     */
    @JavascriptInterface
    public void bindPhoneClick(final String title, final String message, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {
                    final BindPhoneDialog bindDialog = new BindPhoneDialog
                            (activity, title, message, cancelable);
                    bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Only result codes 1 and 2 refresh the page and report success; any
                            // other code closes the dialog silently.
                            if (bindDialog.resultCode == 1 || bindDialog.resultCode == 2) {
                                alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                                BindPhoneReporter.reportSuccess();
                            }
                        }
                    });
                    bindDialog.show();
                }
            }
        });
    }

    /**
     * Shows the account cancellation dialog; closeBtn decides whether it has a close button.
     */
    @JavascriptInterface
    public void cancelAccountClick(String title, String content, boolean closeBtn) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, title, content, closeBtn).show();
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(String title, String content, boolean showClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Content is passed ahead of title, in that constructor's argument order.
                new ChangePasswordDialog(activity, content, title, showClose).show();
            }
        });
    }

    /**
     * Closes the secondary window that openNewWindow opens, using the same broadcast openNewWindow
     * sends first.
     */
    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.sendViceClose(activity);
            }
        });
    }

    /**
     * Starts credential verification for the current user's uid and game key with the given order
     * number.
     */
    @JavascriptInterface
    public void faceVerify(final String orderNo) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog loading = ProgressDialog.show2(activity,
                        ResUtils.getStringId("m4399_ope_loading"));
                SdkFacade.launchWithCredentials(activity,
                        SdkProvider.getInstance().getServerInfo().gameKey,
                        SdkProvider.getInstance().getUser().uid,
                        orderNo, new cn.m4399.operate.ResultCallback() {
                            @Override
                            public void onResult(int resultCode, String resultMsg, String extraInfo) {
                                loading.dismiss();
                                // Code 184 shows the message as a toast and ends the flow, with no
                                // status dialog.
                                if (resultCode == 184) {
                                    UiHelper.showToastText(resultMsg);
                                    return;
                                }
                                // Any code other than 200 or 201 counts as fail; for example 500
                                // yields "fail", 200 "success" and 201 "limit", and each then
                                // opens the status dialog.
                                String verifyStatus = FaceVerifyHelper.FaceVerifyStatus2.fail.name();
                                if (resultCode == 200) {
                                    verifyStatus = FaceVerifyHelper.FaceVerifyStatus2.success.name();
                                } else if (resultCode == 201) {
                                    verifyStatus = FaceVerifyHelper.FaceVerifyStatus2.limit.name();
                                }
                                fVStatusHandle(verifyStatus);
                            }
                        });
            }
        });

    }

    /**
     * Gives the base provider the host activity for its own calls.
     */
    @Override
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Returns the anti-addiction limit straight to script; nothing is posted, so it runs on the
     * bridge thread.
     */
    @JavascriptInterface
    public int getAntiStatusCode() {
        return SdkProvider.getInstance().getAntiAddictionManager().getLimit();
    }

    /**
     * Reads false until setFileGrant has stored a value under the same key.
     */
    @JavascriptInterface
    public boolean getFileGrant() {
        return EncryptedPrefs.readBoolean("KEY_FILE_CHOOSER_SHOW_GRANT", false);
    }

    /**
     * Reports whether the float button proxy is showing, as last set through setShowSphere.
     */
    @JavascriptInterface
    public boolean getShowSphere() {
        return SdkProvider.getInstance().getFloatButton().isProxyShowing();
    }

    /**
     * Tells the page whether a game store listener is set before it calls openGameStore.
     */
    @JavascriptInterface
    public boolean hasGameStore() {
        return OperateCenter.getInstance().hasListener();
    }

    /**
     * Hides the placeholder's parent view in the host dialog.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.setPlaceholderParentVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * Sends the close broadcasts that shut the SDK windows.
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    public boolean isSensorSet() {
        return SdkProvider.getInstance().getFloatButton().isProxyExpanded();
    }

    /**
     * Shows a login error with code 606 and the "toast" text, an empty string when absent. It is
     * not posted to the UI thread, unlike the UI actions above.
     */
    @JavascriptInterface
    public void kickOut(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        AccountFacade.showLoginError(SdkProvider.getInstance().getActivity(), 606, json.optString("toast"));
    }

    /**
     * Forwards page log lines to the float button's debug logger.
     */
    @JavascriptInterface
    public void log(String tag, String msgs) {
        FabController.LOG.debug("{0}, {1}", tag, msgs);
    }

    /**
     * Asks for confirmation. Confirming locks login and closes the SDK windows without calling
     * logout here, and cancelling only dismisses.
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmDialog(activity, new BaseDialog.Params()
                        .positive(ResUtils.getStringId("m4399_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AccountFacade.setLoginLocked(true);
                                dialog.dismiss();
                                WindowLayoutHelper.sendCloseBroadcasts(activity);
                            }
                        })
                        .message(ResUtils.getStringId("m4399_ope_uc_logout_warning_msg"))
                        .negative(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })).show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current page URL goes along with the image URL.
                new FullscreenImageDialog(activity, alWebView.getUrl(), url).show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts OperateActivity hosting the video fragment, with the address in the
                // VIDEO_URL extra.
                AbsActivity.newBuilder(activity, OperateActivity.class)
                        .withFragment(CompatibilityFullscreenVideoFragment.class)
                        .withExtra("VIDEO_URL", url)
                        .launch();
            }
        });
    }

    @JavascriptInterface
    public void openGameStore() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {
                    // The store is opened before the SDK windows close, so the listener runs while
                    // they are still up.
                    OperateCenter.getInstance().getListener().open();
                    WindowLayoutHelper.sendCloseBroadcasts(activity);
                }
            }
        });
    }

    /**
     * Parsed on the bridge thread, so bad JSON throws before posting. The request is dropped when
     * the host dialog is null or no longer showing.
     */
    @JavascriptInterface
    public void openNewWindow(String data) throws JSONException {
        final JSONObject json = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                String title = json.optString("title");
                String url = json.optString("url");
                // Missing booleans read as false, giving a window with no navigation bar and no
                // close button.
                boolean showTopbar = json.optBoolean("showNavigationBar");
                boolean showClose = json.optBoolean("closeVisibility");
                // Any open secondary window is closed first, so this path keeps at most one.
                WindowLayoutHelper.sendViceClose(activity);
                Dialog viceDialog;
                if (showTopbar) {
                    viceDialog = new ViceDialog(activity, url, new BaseDialog.Params().title(title), showClose);
                } else {
                    viceDialog = new ViceDialog(activity, url, showClose);
                }
                viceDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below API 21 the call does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                ScreenRecordHelper.stopRecord(activity);
            }
        });
    }

    @Override
    @JavascriptInterface
    public String sdk() throws JSONException {
        // Builds the environment description the page reads on load, on the bridge thread.
        boolean portrait = SdkProvider.getInstance().getFloatButton().isPortrait();
        // Portrait uses 64dp right and 20dp top padding, landscape 16dp and 48dp; they feed the
        // size entries and close button sizes below.
        int paddingRx = ResUtils.dpToPx(portrait ? 64 : 16);
        int paddingTx = ResUtils.dpToPx(portrait ? 20 : 48);
        JSONStringer json = new JSONStringer()
                .object()
                .key("isPortrait").value(portrait)
                .key("source").value(ResUtils.getString2(ResUtils.getStringId(dialog instanceof CouponListDialog ?
                        "m4399_ope_could_game_coupon_pay" : "m4399_ope_could_game_coupon_general")))
                .key("device").value(SdkProvider.getInstance().getDeviceSummary())
                .key("env").value(SdkProvider.getInstance().getSmId())
                .key("versionName").value(AppUtils.getVersionName2())
                .key("versionCode").value(AppUtils.getVersionCode())
                .key("implVersionCode").value(DllRuntime.getInstance().getVersionTag())
                .key("ua").value(SdkCore.getOptions().getUserAgent())
                .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ScreenRecordHelper.hasRecordedFile())
                .key("cid").value(cid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && dialog != null) {
            // These sizes are only sent on API 23 and up, so page script must cope with the keys
            // being absent. This block is also skipped when dialog is null. Widths subtract twice the
            // right padding; in portrait that padding is 64dp, so about 128 is taken off.
            json.key("width").value(ResUtils.pxToDp(2 * WindowLayoutHelper.getWindowDimension(dialog.getWindow(), "width")) - ResUtils.pxToDp(2 * paddingRx))
                    .key("height").value(ResUtils.pxToDp(2 * WindowLayoutHelper.getWindowDimension(dialog.getWindow(), "height")))
                    .key("mainWidth").value(ResUtils.pxToDp(2 * WindowLayoutHelper.getWindowDimension(dialog.getWindow(), "left")))
                    .key("viceWidth").value(ResUtils.pxToDp(2 * WindowLayoutHelper.getWindowDimension(dialog.getWindow(), "viceWidth")) - ResUtils.pxToDp(2 * paddingRx))
                    .key("closeWidth").value(ResUtils.pxToDp(2 * paddingRx))
                    .key("closeHeight").value(ResUtils.pxToDp(2 * paddingTx));
        }
        // Both paths reach here, closing the object opened at the start.
        return json.endObject().toString();
    }

    /**
     * Opens customer service at "serviceUrl"; "config" becomes null when it is absent or not an
     * object.
     */
    @JavascriptInterface
    public void serviceClick(String data) throws JSONException {
        final JSONObject json = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HtmlFullScreenFragment54().openCustomerService(activity,
                        json.optString("serviceUrl"), json.optJSONObject("config"));
            }
        });
    }

    /**
     * Stored under the key getFileGrant reads.
     */
    @JavascriptInterface
    public void setFileGrant(boolean fileGrant) {
        EncryptedPrefs.writeBoolean("KEY_FILE_CHOOSER_SHOW_GRANT", fileGrant);
    }

    /**
     * Updates the float button proxy on the UI thread; getShowSphere reads the resulting state.
     */
    @JavascriptInterface
    public void setShowSphere(final boolean show, final String extra, final String floatExtra) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkProvider.getInstance()
                        .getFloatButton()
                        .updateProxyContent(show, extra, floatExtra);
            }
        });
    }

    /**
     * Answered synchronously from the device sensor check.
     */
    @JavascriptInterface
    public boolean supportSensor() {
        return FlipSupport.isSensorSupported();
    }

    @JavascriptInterface
    public void switchAccount() {
        // Without the game center app and with the game box switch on, this offers the game box
        // download instead of switching accounts.
        if (!AppChecker.isGameCenterInstalled() && SdkProvider.getInstance().getServerInfo().switches.gameBoxEnabled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxDownloader()
                            .downloadWithDefaultUrl(activity,
                                    false, ResUtils.getStringId("m4399_ope_game_box_from_switch"));
                }
            });
        } else {
            // Silent login with code 22 is started from the bridge thread. Only failure shows
            // anything, and success does not refresh the page, unlike the private overload.
            AccountFacade.loginSilently(activity, 22, new ResultCallback<UserModel>() {
                @Override
                public void onResult(Result<UserModel> result) {
                    if (!result.isSuccess()) {
                        UiHelper.showToastText(result.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Merges each key's integer into the delay map under "uid-key" and refreshes after every put.
     * For uid u1, {"a":3} is stored as u1-a=3. A non-integer value throws partway, leaving earlier
     * keys stored.
     */
    @JavascriptInterface
    public String sync(String data) throws JSONException {
        CouponDelayManager delayManager = SdkProvider.getInstance().getSession();
        JSONObject json = new JSONObject(data);
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            delayManager.getDelays().put(SdkProvider.getInstance().getUser().uid + "-" + key, json.getInt(key));
            delayManager.refresh();
        }
        // Removes every "uid-" prefix of the current user from the string; entries of other users
        // keep their prefixes. The uid is used as a regular expression here.
        return delayManager.getDelays().toString().replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
    }

    /**
     * Used by the "switch_account" button: silent login with code 25. Success closes the status
     * dialog and refreshes the page, and failure leaves the dialog open with a toast.
     */
    private void switchAccount(Activity activity, DialogInterface dialog) {
        AccountFacade.loginSilently(activity, 25, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    dialog.dismiss();
                    UserCenterJsInterface.this.alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        });
    }
}
