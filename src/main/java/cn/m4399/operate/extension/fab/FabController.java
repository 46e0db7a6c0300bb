/*
 * Drives a floating ball over the game's current activity, reacting to account changes sent
 * through an Observable and to ball clicks by opening a web user-centre dialog. Separate hidden
 * flags record which FabReason hid the ball, and showFab clears one flag but brings the ball back
 * only when the other flags it checks are clear. Creating a proxy starts a red-dot request and,
 * alongside it, a chain of callbacks: coupon, then custom recommend tip, then complaint messages,
 * each binding a tip only if the proxy still exists. On Wi-Fi the assist page is shown invisibly
 * for about 100 ms and dismissed before the click listener is attached, and a connectivity
 * receiver repeats this after later Wi-Fi broadcasts.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.ComplaintRequester;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.index.InformationCenterDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 控制悬浮球的操作类
 */
public class FabController implements FabFactory.FabListener, Observer {
    public static final SdkLogger LOG = LogHelper.createLogger("Fab");
    /**
     * Static, so it is shared by every controller; -1 equals SCREEN_ORIENTATION_UNSPECIFIED, so
     * before any proxy exists an activity with unspecified orientation already counts as
     * unchanged.
     */
    private static int lastOrientation = -1;
    /**
     * Limits the delayed-coupon tip to once per sign-in; update resets it when a user signs in or
     * is refreshed.
     */
    private boolean couponShown = false;
    /**
     * Limits the complaint tip to once per sign-in, reset in update like couponShown.
     */
    private boolean newTipShown = false;
    /**
     * Set when the user centre is opened through showUserCenter and cleared by a ball click; while
     * it is set, onResumeCheck does nothing.
     */
    private boolean manualShow = false;

    /**
     * Uid of the signed-in user, or null after sign-out or destroyProxy; update compares incoming
     * users against it to choose a branch.
     */
    private String uid;
    private FabPresenter proxy;
    /**
     * User-centre dialog kept between openings so that one still at its home page can be shown
     * again instead of being rebuilt.
     */
    private UserCenterDialog dialog;
    /**
     * Time of the last cancel of the user centre, 0 until the first cancel; showUserCenterDialog
     * reports the time elapsed since it.
     */
    private long showTime;
    /**
     * Weak so the controller does not keep a finished activity alive; it stays null until
     * onActivityChanged, and getActivity falls back to the provider's activity meanwhile.
     */
    private WeakReference<Activity> activityRef;
    private ConnectivityReceiver receiver;
    /**
     * One flag per hiding reason; the ball comes back only when the flags that the given showFab
     * case checks are all false.
     */
    private boolean hiddenByFv, hiddenByUserCenter, hiddenByAssist, hiddenByRecord, hiddenByAccountSwitch;
    private ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * The Observable must deliver UserModel arguments; update ignores anything else.
     */
    public FabController(Observable accountObserved) {
        accountObserved.addObserver(this);
    }

    public enum FabReason {
        ANTI,
        FV,
        USER_CENTER,
        ASSIST_HIDE_DIALOG,
        RECORD,
        CENTER_SET_HIDE,
        ACCOUNT_SWITCH
    }

    /**
     * Calls show on the proxy and removes its listener, so later clicks no longer reach onClick;
     * clearing uid makes the next non-empty user take the sign-in branch of update.
     */
    private void destroyProxy() {
        if (proxy == null) {
            return;
        }
        proxy.show();
        proxy.setListener(null);
        proxy = null;
        uid = null;
    }

    /**
     * A response whose code is 200 binds a coupon tip once; the message depends on the delay, e.g.
     * 300 s gives 5 minutes, 45 s rounds up to 1 minute, and 0 s uses the already-received text.
     */
    private void checkCoupon() {
        getProvider().getSession().requestDelayCoupon(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(Result<NetworkResponse> result) {
                if (result.getData() != null
                        && result.getData().getJsonObject() != null) {
                    if (result.getData().getJsonObject().optInt("code", 0) == 200) {
                        if (!couponShown) {
                            // Set before the proxy check, so a tip lost because the proxy is gone
                            // is not retried during this sign-in.
                            couponShown = true;
                            int secs = getProvider().getSession().getCouponDelay();
                            if (proxy == null) {
                                return;
                            }
                            int minutes = secs / 60;
                            minutes = minutes == 0 ? 1 : minutes;
                            String content = secs == 0 ?
                                    ResUtils.getString2(
                                            ResUtils.getStringId(
                                                    "m4399_ope_fab_delay_coupon_receive")) :
                                    ResUtils.getStringFormat(ResUtils.getStringId(
                                            "m4399_ope_fab_delay_prompt"), minutes);
                            proxy.bind(new FabFactory.TipBuilder()
                                    .content(content)
                                    .reportType(ResUtils.getString2(
                                            ResUtils.getStringId(
                                                    "m4399_ope_fab_report_type_coupon_tip")))
                                    .showAction(true)
                                    .build(), new FabFactory.TipActionListener() {
                                @Override
                                public void onAction() {
                                    // Passing true lets the orientation check rebuild the
                                    // preloaded assist dialog when the orientation changed since
                                    // the last check.
                                    new UserCenterDialog(getActivity(), getProvider().getServerInfo().coupon.url,
                                            "", false,
                                            checkOrientationChanged(true))
                                            .show();
                                }
                            });
                        }
                    }
                }
                // Runs whatever the coupon result is, so the custom tip and complaint checks still
                // happen when the coupon request fails.
                checkCustomTip();
            }
        });
    }

    private void checkCloseAndCoupon() {
        // Runs alongside the coupon chain rather than before it; only a success enables the proxy.
        RedDotRequester closeRequester = new RedDotRequester();
        closeRequester.fetchRedDot(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (proxy == null) {
                    return;
                }
                if (result.isSuccess()) {
                    proxy.setEnabled(true);
                }
            }
        });
        checkCoupon();
    }

    private void checkCustomTip() {
        new RecommendLoader().fetchRecommend(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                // Started before the result is examined, so the complaint check runs even when the
                // recommend request fails.
                checkNewComplaint();
                if (!result.isSuccess()) {
                    return;
                }
                final JsonResponse response = result.getData();
                // The prefs decide from the server's time field whether this prompt was already
                // handled; this happens before the proxy check, so it runs even when no tip can be
                // bound.
                boolean shown = new FloatBallPrefs().checkAndMarkPrompt(
                        response.getJson().optString("time"));
                if (proxy == null) {
                    return;
                }
                if (!shown) {
                    final String url = response.getJson().optString("url");
                    // A link to the gift page is reported once when the tip is bound and again in
                    // onAction when it opens inside the user centre.
                    if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                        EventReporter.report(153);
                    }
                    proxy.bind(new FabFactory.TipBuilder()
                            .title(response.getJson().optString("title"))
                            .content(response.getJson().optString("content"))
                            .reportType(ResUtils.getString2(ResUtils.getStringId(
                                    "m4399_ope_fab_report_type_custom_tip")))
                            .showAction(!TextUtils.isEmpty(url))
                            .showClose(true)
                            .build(), new FabFactory.TipActionListener() {
                        @Override
                        public void onAction() {
                            EventReporter.report(4);
                            // enterUc true opens the link in the user-centre dialog; otherwise it
                            // goes to an ACTION_VIEW intent handled outside the SDK.
                            if (response.getJson().optBoolean("enterUc")) {
                                if (dialog != null) {
                                    dialog.setPlaceholderHidden(false);
                                }
                                showUserCenterDialog(url);
                                if (url.contains("#/gift")) {
                                    EventReporter.report(152);
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(response.getJson().optString("url")));
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * If the tip was already shown this sign-in or the prefs' isNewMsg check holds for the id, the
     * proxy is only enabled when shouldPrompt allows; otherwise a tip is bound whose action opens
     * the complaint list for that id.
     */
    private void checkNewComplaint() {
        new ComplaintRequester().requestComplaintInfo(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                if (proxy == null) {
                    return;
                }
                if (result.isSuccess()) {
                    final String id = result.getData().getJson().optString("id");
                    if (newTipShown || new FloatBallPrefs().isNewMsg(id)) {
                        if (new FloatBallPrefs().shouldPrompt()) {
                            proxy.setEnabled(true);
                        }
                    } else {
                        proxy.bind(new FabFactory.TipBuilder()
                                .content(ResUtils.getString2(
                                        ResUtils.getStringId("m4399_ope_fab_msg_prompt")))
                                .reportType(ResUtils.getString2(ResUtils.getStringId(
                                        "m4399_ope_fab_report_type_new_tip")))
                                .showAction(true)
                                .showClose(true)
                                .build(), new FabFactory.TipActionListener() {
                            @Override
                            public void onAction() {
                                EventReporter.report(3);
                                openComplaint(id);
                            }
                        });
                        proxy.setEnabled(true);
                        newTipShown = true;
                    }
                }
            }
        });
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Loads a blank page after dismissing so the web content stops, and clears the FV and
     * user-centre flags because the dialog they refer to is gone.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.loadBlankPage();
            dialog = null;
        }
        hiddenByFv = false;
        hiddenByUserCenter = false;
    }

    /**
     * Until this runs, ball clicks are not routed to onClick; it is called directly off Wi-Fi or
     * after the invisible preload has finished.
     */
    private void attachProxy() {
        if (proxy != null) {
            proxy.setListener(this);
        }
    }

    /**
     * The proxy belongs to another activity when its owner id differs from the current activity's
     * hashCode; then it is replaced, a hidden proxy of the same activity gets its views shown
     * again, and a missing proxy is created, all only when the assist feature is on and the
     * activity is alive.
     */
    private void tryShowProxy() {
        boolean activityChanged = proxy != null && proxy.getOwnerId() != getActivity().hashCode();

        if (!isProxyAttached() || activityChanged) {
            if (!getProvider().getServerInfo().assist.enabled
                    || !AppChecker.isActivityAlive(getActivity())) {
                return;
            }
            if (proxy != null) {
                SdkLog.debugLogFormat("[FAB] FAB proxy exist, game activity changed? %s", activityChanged);
                if (activityChanged) {
                    proxy = null;
                    createProxy();
                } else {
                    proxy.showBallViews();
                    proxy.onVisibilityChanged(false, false);
                }
            } else {
                createProxy();
            }
        }
    }

    /**
     * Registers the connectivity receiver and lifecycle callbacks at most once while a receiver
     * exists, and only when the assist feature is on and the user is valid.
     */
    private void registerReceivers() {
        if (!getProvider().getServerInfo().assist.enabled
                || !getProvider().getUser().isValid()) {
            return;
        }
        if (receiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ConnectivityReceiver();
        getActivity().getApplication().registerReceiver(receiver, intentFilter);
        getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                // Matches by class name, so the destruction of any instance of the current
                // activity's class removes both registrations.
                if (activity.getClass().getName().equals(FabController.this.getActivity().getClass().getName())) {
                    if (receiver != null) {
                        activity.getApplication().unregisterReceiver(receiver);
                        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                        // Clearing the receiver lets registerReceivers register again on the next
                        // sign-in.
                        receiver = null;
                    }
                }
            }
        });
    }

    /**
     * On success shows the complaint list, records the click and the message id, and disables the
     * proxy; on failure only a network toast appears and nothing is recorded.
     */
    private void openComplaint(final String id) {
        new ComplaintRequester().fetchGameUrl("complaintList", new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                if (result.isSuccess()) {
                    new InformationCenterDialog(getActivity(),
                            ResUtils.getString2(ResUtils.getStringId(
                                    "m4399_ope_uc_information_center")),
                            result.getData().getJson().optString("url"))
                            .show();
                    new FloatBallPrefs().markClicked();
                    new FloatBallPrefs().saveNewMsg(id);
                    if (proxy != null) {
                        proxy.setEnabled(false);
                    }
                } else {
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    private void showCloseTip() {
        // 是否显示关闭提示
        if (new FloatBallPrefs().consumeFirstCreate()) {
            proxy.addItem(new FabFactory.TipBuilder()
                    .title(ResUtils.getString2(
                            ResUtils.getStringId("m4399_ope_fab_close_prompt")))
                    .content(ResUtils.getString2(
                            ResUtils.getStringId("m4399_ope_fab_close_prompt_content")))
                    .reportType(ResUtils.getString2(
                            ResUtils.getStringId("m4399_ope_fab_report_type_sys_tip")))
                    .build());
        }
    }

    /**
     * Synchronized so callers on different threads do not build two dialogs at once. A change of
     * orientation, or a dialog that left its home page, causes a fresh dialog; one still at home
     * is reused.
     */
    synchronized private void showUserCenterDialog(String url) {
        boolean orientationChanged = checkOrientationChanged(false);
        if (orientationChanged) {
            dialog = null;
        }
        if (dialog == null) {
            dialog = new UserCenterDialog(getActivity(), url, "",
                    false, orientationChanged);
        } else if (!dialog.isAtHomePage()) {
            dialog.dismiss();
            dialog.loadBlankPage();
            dialog = null;
            dialog = new UserCenterDialog(getActivity(), url, "",
                    false, orientationChanged);
        }
        // Dismissing before show resets a dialog that is already on screen, so the listener and
        // reopened state below apply to a fresh showing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Recording the cancel time feeds the duration report of the next opening.
                showTime = System.currentTimeMillis();
                showFab(FabReason.USER_CENTER);
            }
        });
        dialog.setReopened(false);
        dialog.show();

        if (proxy != null) {
            proxy.setEnabled(false);
            // The ball is hidden with the USER_CENTER reason so that the cancel listener can bring
            // it back through showFab.
            hideFab(FabReason.USER_CENTER);
            proxy.beginTracking();
        }

        // showTime is 0 until the first cancel, so the first opening is not reported; e.g.
        // reopening 5000 ms after a cancel reports a duration of "5000".
        if (showTime > 800) {
            JSONObject object = new JSONObject();
            try {
                object.put("duration", String.valueOf(System.currentTimeMillis() - showTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventReporter.reportWithExtend(97, object.toString());
        }
    }

    /**
     * Off Wi-Fi no preload happens, and the listener is attached directly unless the call comes
     * from a network change. On Wi-Fi the assist page is built after 100 ms, shown with an
     * invisible decor view, and after another 100 ms dismissed, made visible and the listener
     * attached.
     */
    synchronized private void showTempDialog(final boolean fromNetworkChange) {
        if (!getProvider().getServerInfo().assist.enabled
                || !getProvider().getUser().isValid()) {
            return;
        }
        if (!DeviceInfo.isWifiNetwork()) {
            if (!fromNetworkChange) {
                attachProxy();
            }
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replaces whatever dialog was held, so the preloaded assist page becomes the one
                // showUserCenterDialog may reuse.
                dialog = new UserCenterDialog(getActivity(),
                        getProvider().getServerInfo().assist.url, "", true,
                        checkOrientationChanged(false));
                try {
                    dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    dialog.show();
                } catch (Throwable ignored) {
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished during the delay, and sign-out may have
                        // cleared the dialog, so both are checked before touching it.
                        if (!AppChecker.isActivityAlive(getActivity())) {
                            return;
                        }
                        if (dialog == null) {
                            return;
                        }
                        try {
                            dialog.dismiss();
                            dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
                            attachProxy();
                        } catch (Throwable ignored) {
                        }
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Any exception while building is logged and reported instead of thrown, leaving proxy as it
     * was before the failure if the constructor did not finish.
     */
    private void createProxy() {
        try {
            if (!getProvider().getServerInfo().assist.enabled || !AppChecker.isActivityAlive(getActivity())) {
                return;
            }
            if (proxy != null) {
                proxy.show();
            }
            FabFactory.FabProxyBuilder builder = FabFactory
                    .createBuilder(getActivity())
                    .setBallType(OperateCenter.getInstance().getConfig().getPopLogoStyleIndex())
                    .setBallSize(OperateCenter.getInstance().getConfig().getPopWinPosition().ordinal());
            proxy = new FabPresenter(builder);
            if (!hiddenByFv && !hiddenByAssist) {
                proxy.hide();
            }
            // The close hint and the network tip chain run only for a newly built proxy.
            showCloseTip();
            checkCloseAndCoupon();
            // Record the orientation when create proxy.
            lastOrientation = getActivity().getRequestedOrientation();
        } catch (Exception e) {
            LOG.error("create fab failed {0}", e.getMessage());
            new ErrorReporter().withAction("operate.popwindow.create")
                    .withThrowable(e).send();
            e.printStackTrace();
        }
    }

    public Activity getActivity() {
        // Can return null when the weak reference was cleared, and callers such as tryShowProxy
        // call methods on the result directly.
        return activityRef == null ? getProvider().getActivity() : activityRef.get();
    }

    public boolean isProxyShowing() {
        return proxy == null ? false : proxy.isPortrait();
    }

    /**
     * Only the two explicit portrait values count; sensor, unspecified and other modes make
     * isPortrait false and isLandscape true.
     */
    public boolean isPortrait() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    /**
     * A touch outside the user centre's page closes it and the pages opened from it.
     */
    public void onOutsideTouched() {
        WindowLayoutHelper.sendCloseBroadcasts(getActivity());
    }

    public boolean isProxyExpanded() {
        return proxy == null ? false : proxy.isLandscape();
    }

    public boolean isProxyAttached() {
        return proxy == null ? false : proxy.isBallVisible();
    }

    /**
     * Does nothing unless the ball is visible; manualShow then keeps onResumeCheck from releasing
     * or rechecking the ball.
     */
    public void showUserCenter() {
        if (!isProxyAttached()) {
            return;
        }
        manualShow = true;
        EventReporter.report(5);
        showUserCenterDialog(getProvider().getServerInfo().assist.url);
    }

    public void pauseProxyTiming() {
        FabPresenter proxy = this.proxy;
        if (proxy != null) {
            proxy.pauseTiming();
        }
    }

    public void hideProxyTemporarily() {
        FabPresenter proxy = this.proxy;
        if (proxy != null) {
            proxy.setBallState(false);
        }
    }

    /**
     * While the user is dragging the ball to the close area or the ball was hidden by the assist
     * reasons, the old activity and proxy are kept; otherwise dialog and proxy are torn down and
     * rebuilt for the new activity, followed by a new preload.
     */
    public void onActivityChanged(Activity newActivity) {
        if (proxy != null && (proxy.isCloseAreaShown() || hiddenByAssist)) {
            LOG.warn("user drag close ball, this time can't show");
            return;
        }
        dismissDialog();
        destroyProxy();
        // Reuses the reference when the same activity is passed again.
        if (activityRef == null || newActivity != activityRef.get()) {
            activityRef = new WeakReference<>(newActivity);
        }
        createProxy();
        showTempDialog(false);
    }

    public void dispatchTouch(MotionEvent ev) {
        FabPresenter proxy = this.proxy;
        if (proxy != null) {
            proxy.handleBallClick(ev);
        }
    }

    /**
     * The two assist reasons pass true to hideBall and the rest pass false; only
     * ASSIST_HIDE_DIALOG reports an event, and ANTI has no case, so hiding with it changes
     * nothing.
     */
    public void hideFab(FabReason reason) {
        LOG.verbose("hide fab by {0}", reason);
        switch (reason) {
            case FV:
                hiddenByFv = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            case USER_CENTER:
                hiddenByUserCenter = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            case CENTER_SET_HIDE:
            case ASSIST_HIDE_DIALOG:
                hiddenByAssist = true;
                if (proxy != null) {
                    proxy.hideBall(true);
                }
                if (reason == FabReason.ASSIST_HIDE_DIALOG) {
                    EventReporter.report(2);
                }
                break;
            case RECORD:
                hiddenByRecord = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            case ACCOUNT_SWITCH:
                hiddenByAccountSwitch = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
        }
    }

    /**
     * The resume argument is accepted but not used here.
     */
    public void showDialogForUrl(String url, boolean resume) {
        if (dialog != null) {
            dialog.setPlaceholderHidden(false);
        }
        showUserCenterDialog(url);
    }

    /**
     * A missing key keeps the current switch value, and nothing happens while the server info is
     * null.
     */
    public void updateAssistSwitch(JSONObject jsonObject) {
        if (getProvider().getServerInfo() != null) {
            getProvider().getServerInfo().assist.enabled =
                    jsonObject.optBoolean("assist_switch", getProvider().getServerInfo().assist.enabled);
        }
    }

    public void updateProxyContent(boolean expand, String title, String content) {
        if (proxy != null) {
            proxy.showTip(expand, title, content);
        }
    }

    /**
     * Compares the requested orientation with the stored one and stores the new value; e.g. stored
     * portrait (1) and requested landscape (0) returns true once, then false on the next call.
     * With recreate true a change also starts a new preload.
     */
    public boolean checkOrientationChanged(boolean recreate) {
        int requested = getActivity().getRequestedOrientation();
        boolean orientationChanged = lastOrientation != requested;
        if (orientationChanged) {
            lastOrientation = requested;

            if (recreate) {
                showTempDialog(false);
            }
        }
        return orientationChanged;
    }

    // Other names the callers use for the members above.
    public void refresh() { showFab(FabReason.ACCOUNT_SWITCH); }
    public void updateConfig(JSONObject jsonObject) { updateAssistSwitch(jsonObject); }
    public void openUrl(String url, boolean resume) { showDialogForUrl(url, resume); }
    public void openPage(String url, boolean resume) { showDialogForUrl(url, resume); }
    public void openTab(String url, boolean resume) { showDialogForUrl(url, resume); }
    public boolean getServerConfig() { return isLandscape(); }
    public boolean isVisible() { return isLandscape(); }
    public void handleTouchEvent(MotionEvent ev) { dispatchTouch(ev); }

    /**
     * With no valid user, only the RECORD flag is cleared and nothing is shown. Otherwise each
     * case clears its own flag and shows only if the flags it checks are clear; CENTER_SET_HIDE
     * has no case, so the hiddenByAssist it sets is cleared only through ASSIST_HIDE_DIALOG.
     */
    public void showFab(FabReason reason) {
        LOG.verbose("show fab by {0}", reason);
        if (!SdkProvider.getInstance().isUserValid()) {
            if (reason == FabReason.RECORD) {
                hiddenByRecord = false;
            }
            return;
        }
        switch (reason) {
            case FV:
                hiddenByFv = false;
                if (hiddenByUserCenter || hiddenByAssist || hiddenByRecord) {
                    return;
                }
                tryShowProxy();
                break;
            case USER_CENTER:
                hiddenByUserCenter = false;
                // Unlike the other cases, this one also waits for the account-switch flag.
                if (hiddenByFv || hiddenByAssist || hiddenByRecord || hiddenByAccountSwitch) {
                    return;
                }
                tryShowProxy();
                break;
            case ASSIST_HIDE_DIALOG:
                hiddenByAssist = false;
                if (hiddenByFv || hiddenByUserCenter || hiddenByRecord) {
                    return;
                }
                if (proxy != null) {
                    // Reveals the existing ball without tryShowProxy, so no proxy is created here
                    // when none exists.
                    proxy.revealBall();
                }
                break;
            case RECORD:
                hiddenByRecord = false;
                if (hiddenByFv || hiddenByUserCenter || hiddenByAssist) {
                    return;
                }
                tryShowProxy();
                break;
            case ACCOUNT_SWITCH:
                hiddenByAccountSwitch = false;
                // Only the assist flag blocks an account refresh; the other flags are ignored.
                if (hiddenByAssist) {
                    return;
                }
                tryShowProxy();
                break;
            case ANTI:
                if (hiddenByAssist) {
                    return;
                }
                // The ball is not restored while the recharge screen is the top activity of the
                // running task.
                if (((ActivityManager.RunningTaskInfo) ((ActivityManager) getActivity().getSystemService(
                        Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0))
                        .topActivity.getClassName().equals(RechargeActivity.class.getName())) {
                    return;
                }
                if (proxy != null) {
                    proxy.setBallState(true);
                }
                tryShowProxy();
                break;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;
            if (TextUtils.isEmpty(user.uid)) {
                hideFab(FabReason.ACCOUNT_SWITCH);
                uid = null;
                dismissDialog();
                destroyProxy();
            } else if (uid == null || uid.equals(user.uid)) {
                uid = user.uid;
                showFab(FabReason.ACCOUNT_SWITCH);
                showTempDialog(false);
                couponShown = false;
                newTipShown = false;
                registerReceivers();
            } else {
                if (!TextUtils.equals(user.uid, uid)) {
                    uid = user.uid;
                    if (dialog != null) {
                        dialog.setPlaceholderHidden(false);
                    }
                }
            }
            // Runs after every user update, including sign-out, while a proxy remains.
            if (proxy != null) {
                proxy.setBallState(false);
            }
        }
    }

    /**
     * Skipped while there is no proxy or the user centre was opened through showUserCenter;
     * natural true releases the proxy, false runs the custom tip and complaint checks again.
     */
    public void onResumeCheck(boolean natural) {
        FabPresenter proxy = this.proxy;
        if (proxy == null) {
            return;
        }
        if (manualShow) {
            return;
        }
        if (natural) {
            proxy.release();
        } else {
            checkCustomTip();
        }
    }

    @Override
    public void onClick() {
        manualShow = false;
        new FloatBallPrefs().markClicked();
        EventReporter.report(5);
        showUserCenterDialog(getProvider().getServerInfo().assist.url);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Changes only on a Wi-Fi broadcast, so the first Wi-Fi broadcast after registering is
         * skipped even when non-Wi-Fi broadcasts came before it.
         */
        private boolean connected;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            if (!DeviceInfo.isWifiNetwork()) {
                return;
            }
            // A dialog that is showing or still at its home page needs no new preload.
            if (dialog != null && (dialog.isShowing() || dialog.isAtHomePage())) {
                return;
            }
            // first callback after register receiver, ignore
            if (!connected) {
                connected = true;
            } else {
                showTempDialog(true);
            }
        }
    }
}
