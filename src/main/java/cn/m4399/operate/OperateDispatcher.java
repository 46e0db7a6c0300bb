/*
 * Static entry points of the SDK that guard each call and forward it to the component that does
 * the work. Most methods first check that the activity is alive, that Initializer reports
 * initialization and, where needed, that SdkProvider holds a valid user. When a check fails, the
 * private helpers log an error and the method returns quietly; a few methods report a failure code
 * to the caller instead. Work that touches views is posted to the activity's UI thread, and shared
 * state such as the current activity, user and server configuration comes from SdkProvider.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.api.QuitGameHandler;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.dll.DllLoader;
import cn.m4399.operate.dll.DllRuntime;
import cn.m4399.operate.dll.DllTrack;
import cn.m4399.operate.extension.ics.IcsExtension;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.main.authenticate.Authenticator;
import cn.m4399.operate.main.share.SharePresenter;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.Map;

/**
 * Holds no state of its own; every member is static.
 */
public class OperateDispatcher {
    /***
     * 是否登录
     *
     * @return true 已登录，false 未登录
     */
    public static boolean isLoggedIn() {
        // The && short-circuits, so the provider is asked about the user only after initialization
        // is reported. On this path only the not-inited case is logged.
        return isInited() && getProvider().isUserValid();
    }

    /***
     * 调用账户中心获取用户信息
     */
    public static UserInfo getCurrentUser() {
        // Before initialization an empty UserInfo is returned rather than null.
        return isInited() ? AccountFacade.currentUser() : new UserInfo();
    }

    /***
     * 显示登录界面
     */
    public static void login(final Activity activity, final OperateCenter.LoginCallback listener) {
        // A null listener is logged and the call is dropped, since there is nothing to report to.
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        if (!isActivityValid(activity) || !isInited()) {
            // Code 21 covers both a dead activity and missing initialization.
            listener.onLoginFinished(false, 21, new UserInfo());
            return;
        }

        // A login that finished less than 3 seconds ago is reported again instead of starting a new one
        if (isUserValid() && System.currentTimeMillis() - getProvider().getLastLoginTime() < 3000) {
            // Example: last login at 10000 ms and now 12500 ms gives a 2500 ms gap, so code 16 and
            // the current user are returned. At 13000 ms a new login runs instead. The isUserValid
            // check logs an error whenever no user is valid, even though the flow goes on.
            listener.onLoginFinished(true, 16, getCurrentUser());
            return;
        }

        // The activity is stored in the provider before the login screen opens, so later calls
        // that read getProvider().getActivity() get this one.
        getProvider().updateActivity(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountFacade.login(
                        activity,
                        10,
                        new ResultCallback<UserModel>() {
                            @Override
                            public void onResult(Result<UserModel> result) {
                                // A null model becomes an empty UserInfo, so the listener always
                                // receives a non-null user.
                                UserInfo user = result.getData() != null ?
                                        result.getData().toUser() :
                                        new UserInfo();
                                listener.onLoginFinished(result.isSuccess(), result.getCode(), user);
                            }
                        }
                );
            }
        });
    }

    /***
     * 快速登录
     */
    public static void loginWithQuickAccount(
            final Activity activity, final OperateCenter.LoginCallback listener) {
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        if (!isActivityValid(activity) || !isInited()) {
            listener.onLoginFinished(false, 21, new UserInfo());
            return;
        }

        // Unlike login, this path neither reuses a recent login nor records the activity in the
        // provider.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountFacade.loginSilently(
                        activity,
                        20,
                        new ResultCallback<UserModel>() {
                            @Override
                            public void onResult(Result<UserModel> result) {
                                UserInfo user = result.getData() != null ?
                                        result.getData().toUser() :
                                        new UserInfo();
                                listener.onLoginFinished(result.isSuccess(), result.getCode(), user);
                            }
                        }
                );
            }
        });
    }

    /***
     * 进入4399游戏盒
     *
     * @param activity
     */
    public static void openGameBox(Activity activity) {
        // A dead activity or missing initialization returns silently; there is no callback to
        // report to.
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }
        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .coupon("")
                .showPage(activity);
    }

    /***
     * 进入4399游戏盒
     *
     * @param activity
     */
    public static void openGameBoxForGame(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        // The gift id comes from the game box part of the server configuration held by the
        // provider.
        String id = getProvider().getServerInfo().gameBoxConfig.giftId;
        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .giftById(id)
                .showPage(activity);
    }


    /***
     * 进入4399游戏盒活动详情页
     *
     * @param activity
     * @param activityId   活动id
     * @param activityName
     */
    public static void openGameBoxWithId(Activity activity, int activityId, String activityName) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .activityDetail(activityId, activityName)
                .showPage(activity);
    }

    /***
     * 进入4399游戏盒
     *
     * @param activity
     */
    public static void openGameBoxPlain(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        // This entry calls launchGameBox directly rather than choosing a page and calling
        // showPage.
        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .launchGameBox(activity);
    }

    /***
     * 进入4399游戏盒活动页，未配置时弹出提示
     *
     * @param activity
     */
    public static void openGameBoxIfReady(final Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        // A count of zero or below means no activity page is set up, so only a toast is shown on
        // the UI thread and nothing opens.
        if (getProvider().getServerInfo().gameBoxConfig.activityCount <= 0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(
                            activity,
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_main_empty_no_inited")),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
            return;
        }

        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .activityTab()
                .showPage(activity);
    }

    /***
     * 进入4399游戏盒游戏详情页
     *
     * @param activity
     */
    public static void openGameBoxDefault(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        new GameBoxLauncher()
                .gameDetails()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .showPage(activity);
    }

    /***
     * 进入4399游戏盒论坛
     *
     * @param activity
     */
    public static void openGameForum(final Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        // Without the forum flag only a toast is shown.
        if (!getProvider().getServerInfo().gameBoxConfig.hasForum) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Warn that this game have no forum in 4399 game box.
                    Toast.makeText(
                            activity,
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
            return;
        }

        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .forums()
                .showPage(activity);
    }

    /***
     * 进入4399游戏盒论坛特定帖子
     *
     * @param activity
     * @param postId   //论坛帖子id
     */
    public static void openGameBoxForum(final Activity activity, int postId) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        if (!getProvider().getServerInfo().gameBoxConfig.hasForum) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Warn that this game have no forum in 4399 game box.
                    Toast.makeText(
                            activity,
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
            return;
        }

        // The post id comes from the caller and the forums id from the server configuration.
        new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_out"))
                .postDetail(postId, getProvider().getServerInfo().gameBoxConfig.forumsId, "extra_main_api")
                .showPage(activity);
    }

    /***
     * 退出游戏
     */
    public static void quitGame(final Activity activity, final OperateCenter.QuitListener listener) {
        // The listener is checked last, so a dead activity or missing initialization returns
        // before a null listener is logged.
        if (!isActivityValid(activity) || !isInited() || !checkNotNull(listener, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A handler loaded at runtime, if present, decides how to quit; otherwise
                // QuitGame.exit runs.
                QuitGameHandler quitHandler = DllRuntime.getInstance()
                        .getImplObject(QuitGameHandler.class);

                if (quitHandler == null) {
                    QuitGame.exit(activity, listener);
                } else {
                    DllTrack track = DllLoader.createApiCall("quitGame");
                    try {
                        quitHandler.shouldQuitGame(activity, listener);
                        // Success is recorded only after shouldQuitGame returns without throwing.
                        DllLoader.replyResult(track, cn.m4399.operate.support.Result.SUCCESS);
                    } catch (Throwable t) {
                        // Any Throwable from the loaded handler falls back to the built-in exit
                        // before the error is recorded, so the listener is still handed to an exit
                        // path.
                        QuitGame.exit(activity, listener);
                        DllLoader.replyError(track, "quitGame", t);
                    }
                }
            }
        });
    }


    /**
     * Both null and zero-length strings fail, and the message names the argument in the logged
     * error.
     */
    private static boolean checkNotEmpty(String value, String message) {
        boolean ok = !TextUtils.isEmpty(value);
        if (!ok) {
            Log.e(SdkProvider.LIB_NAME, message + " cannot be empty");
        }
        return ok;
    }

    /***
     * 显示分享界面
     */
    public static void showShare(Activity activity) {
        // Sharing also needs a signed-in user.
        if (!isActivityValid(activity) || !isInited() || !isUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                SharePresenter.showShareDialog(activity);
            }
        });
    }

    /***
     * 显示评论界面
     */
    public static void showShareWindow(final Activity activity) {
        if (!isActivityValid(activity) || !isInited() || !isUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                getProvider().commentManager.showCommentDialog(activity);
            }
        });
    }

    /***
     * 创建游戏盒视图
     */
    public static View createGameBoxView(
            Activity activity,
            String token,
            OperateCallback kickOutListener,
            OperateCallback verifyListener) {
        // Returns null if any guard fails, otherwise the view built by couponProvider. The checks
        // run left to right and stop at the first failure, so only that failure is logged.
        return !isActivityValid(activity)
                || !isInited()
                || !checkNotNull(token, "authenticate gameBoxToken")
                || !checkNotNull(
                kickOutListener,
                "authenticate OpeResultListener kickOutListener")
                || !checkNotNull(
                verifyListener,
                "authenticate OpeResultListener verifyListener")
                ? null
                : getProvider().couponProvider.createCouponView(
                activity, token, kickOutListener, verifyListener);
    }

    /***
     * 显示实名认证界面
     */
    public static void startAuthenticate(final Activity activity, final OperateCallback listener) {
        if (!isActivityValid(activity)
                || !isInited()
                || !isUserValid()
                || !checkNotNull(listener, "authenticate OpeResultListener listener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                new Authenticator().start(activity, listener);
            }
        });
    }

    /***
     * 实名认证，未初始化时回调错误
     *
     * @param webUrl
     * @param btnName
     * @param callback
     */
    public static void checkService(String webUrl, String btnName, OperateCallback callback) {
        // Code 5 with the not-initialized text reaches the caller only when initialization is
        // missing, because a null callback cannot be called and is just logged.
        if (!isInited() || !checkNotNull(callback, "authenticate OpeResultListener listener")) {
            if (callback != null) {
                callback.onResult(5, ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            }
            return;
        }

        OperateSdk.getInstance().openService(webUrl, btnName, callback);
    }

    /***
     * 实名认证，未初始化时回调错误
     *
     * @param webUrl
     * @param btnName
     * @param callback
     */
    public static void checkPopup(String webUrl, String btnName, OperateCallback callback) {
        // Same guard and code 5 path as checkService, but opens a page through openPage.
        if (!isInited() || !checkNotNull(callback, "authenticate OpeResultListener listener")) {
            if (callback != null) {
                callback.onResult(5, ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            }
            return;
        }

        OperateSdk.getInstance().openPage(webUrl, btnName, callback);
    }

    /***
     * 显示用户中心
     *
     * @param activity
     */
    public static void showUserCenter(final Activity activity) {
        // Initialization is checked first, so before init the user and activity checks are never
        // reached.
        if (!isInited() || !isUserValid() || !isActivityValid(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProvider().getFloatButton().showUserCenter();
            }
        });
    }

    /***
     * 解除登录锁定
     */
    public static void logout() {
        // Uses the activity stored in the provider rather than a parameter, so it does nothing
        // unless the provider holds a live activity.
        final Activity activity = getProvider().getActivity();
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AccountFacade.setLoginLocked(false);
            }
        });
    }

    /***
     * 通过游戏盒升级
     *
     * @param listener
     */
    public static void upgradeInGameBox(
            final Activity activity, final OperateCallback listener) {
        if (!isActivityValid(activity)) {
            return;
        }

        // The listener is checked before initialization, so a null listener is logged even before
        // init. UpdateChecker is called on the caller's thread.
        if (!checkNotNull(listener, "OperateCenter.upgradeInGameBox listener") || !isInited()) {
            return;
        }

        UpdateChecker.checkUpdate(activity, listener);
    }

    /***
     * 退出游戏：结束防沉迷后结束进程
     */
    public static void exitGame() {
        // Anti-addiction is destroyed first so its teardown runs before the process is killed.
        // There is no init or activity guard.
        getProvider().getAntiAddictionManager().destroy();
        AppUtils.killApp(getProvider().getActivity());
    }

    /***
     * 刷新优惠券信息
     */
    public static void refreshMainView() {
        // There is no guard, so the provider's couponProvider must already exist.
        getProvider().couponProvider.onRechargeResult();
    }

    /***
     * 设置游戏商城回调
     */
    public static void openGameMall(final OperateCallback callback) {
        if (!isInited()) {
            return;
        }

        if (!checkNotNull(callback, "useGameMall OpeResultListener listener")) {
            return;
        }

        // Only stores the callback in CouponManager; nothing opens here.
        CouponManager.getInstance().setCallback(callback);
    }

    /***
     * 处理外部返回的 Intent
     */
    public static int resolveIntent(String intent, Intent resId) {

        // Forwards both arguments unchanged and returns ActionLauncher's result, with no
        // initialization check.
        return  ActionLauncher.onResult(intent, resId);

    }

    /***
     * 第三方点击按钮实现跳转
     * @param action 按钮的标识
     * @param callback  按钮点回调
     */
    public static void startThirdParty(String action, OperateCallback callback) {
        // Uses the stored activity. If the SDK is not initialized or the activity is gone, the
        // callback is never invoked.
        Activity activity = getProvider().getActivity();
        if (isInited() && isActivityValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ActionLauncher.requestAction(action, callback);
                }
            });
        }
    }

    /***
     * 唤起微博
     * @param activity
     * @param uid
     * @param callback  唤起回调
    */
    public static void startOfficialUid(Activity activity, String uid, OperateCallback callback) {
        // Checks run in order: init, user, activity, non-empty uid, then callback. Each failure
        // logs and returns without calling the callback.
        if (!isInited() || !isUserValid() || !isActivityValid(activity)) {
            return;
        }

        if (!checkNotEmpty(uid, "startWeibo uid")) {
            return;
        }

        if (!checkNotNull(callback, "startWeibo OpeResultListener")) {
            return;
        }
        ActionLauncher.openWeibo(activity, uid, callback);
    }

    /***
     * 唤起微信
     * @param activity
     * @param name
     * @param callback  唤起回调
     */
    public static void startWechat(Activity activity, String name, OperateCallback callback) {
        // Same check order as startOfficialUid, with the name in place of the uid.
        if (!isInited() || !isUserValid() || !isActivityValid(activity)) {
            return;
        }

        if (!checkNotEmpty(name, "startWechat name")) {
            return;
        }

        if (!checkNotNull(callback, "startWechat OpeResultListener")) {
            return;
        }
        ActionLauncher.openWechat(activity, name, callback);
    }


    /***
     * 初始化SDK
     *
     * @param activity
     */
    public static void initOperate(final Activity activity, final OperateConfig config, OperateCenter.OperateListener listener) {
        // Initialization is not required here because this call starts it. A null config, blank
        // game key or null listener stops it before any work.
        if (!isActivityValid(activity) ||
                !checkNotNull(config, "OpeConfig config") ||
                !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey") ||
                !checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initializer.init runs on the UI thread.
                Initializer.init(activity, config);
            }
        });
    }

    public static void startOperate(Activity activity, OperateConfig config, OperateCallback callback) {
        if (config != null && isActivityValid(activity)) {
            // The config is stored on OperateCenter before the protocol is shown, so code reached
            // from showProtocol can read it. A null config or dead activity only writes a log.
            OperateCenter.getInstance().setConfig(config);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameProtocolManager.showProtocol(activity, config, callback);
                }
            });
        } else {
            Log.e(SdkProvider.LIB_NAME, "OperateConfig cannot be null");
        }
    }

    /***
     * 运行网游拓展
     *
     * @param activity
     * @param args
     */
    public static void runExtension(final Activity activity, final Map<String, String> args) {
        // The extension runs only for a signed-in user.
        if (!isActivityValid(activity) || !isInited() || !isUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                IcsExtension.run(activity, args);
            }
        });
    }

    /***
     * 开始游戏的升级
     * 需要提前获取升级信息
     * 配合checkUpgrade使用
     *
     * @param progress
     */
    public static void startQuickUpgrade(PaymentInfo gui, ActionCallback<Void> progress) {
        // The provider's activity is used only as a liveness check.
        Activity activity = getProvider().getActivity();
        if (!isActivityValid(activity)) {
            return;
        }

        if (!checkNotNull(gui, "GameUpgradeInfo gui")) {
            return;
        }

        if (!checkNotNull(progress, "AlProgress<Void> progress") || !isInited()) {
            return;
        }

        // gui must actually be an UpgradeModel, or this cast throws ClassCastException.
        UpgradeManager.downloadUpgrade((UpgradeModel) gui, progress);
    }

    /***
     * 开始游戏的升级
     * 需要提前获取升级信息
     * 配合checkUpgrade使用
     * @param progress
     */
    public static void startGameUpgrade(
            PaymentInfo gui, ActionCallback<Void> progress) {
        Activity activity = getProvider().getActivity();
        if (!isActivityValid(activity)) {
            return;
        }

        if (!checkNotNull(gui, "GameUpgradeInfo gui")) {
            return;
        }

        // isInited is evaluated after the null check, so a null progress is logged without the
        // init message.
        if (!checkNotNull(progress, "UpgradeProgress<Void> progress") || !isInited()) {
            return;
        }

        // Same guards as startQuickUpgrade, but installs instead of downloading.
        UpgradeManager.installUpgrade((UpgradeModel) gui, progress);
    }

    /***
     * 检查游戏的更新
     *
     * @param activity
     * @param progress
     */
    public static void checkUpgrade(Activity activity, final ActionCallback<PaymentInfo> progress) {
        if (!isActivityValid(activity)) {
            return;
        }

        if (!checkNotNull(progress, "UpgradeProgress<UpgradeInfo> progress") || !isInited()) {
            return;
        }

        // When the server marks upgrades as customized, the check is refused with code 199 and a
        // model carrying the same code and message, and UpgradeManager is never contacted.
        if (getProvider().getServerInfo().upgradeConfig.customized) {
            String msg = ResUtils.getString(
                    ResUtils.getStringId("m4399_ope_upd_check_error_customized_disabled"));
            progress.onFinished(199, msg, new UpgradeModel().setCode(199).setMessage(msg));
            return;
        }

        UpgradeManager.checkUpgrade(progress);
    }

    /***
     * 查询手机绑定的状态
     * @param callback  状态回调
     */
    public static void queryBindPhoneState(final OperateCallback callback) {
        // No activity is needed; the helper reads the provider's activity for its error display.
        if (!isInited()
                || !isUserValid()
                || !checkNotNull(callback, "bindPhoneState OpeResultListener listener")) {
            return;
        }

        BindPhoneHelper.checkBindPhoneState(callback);
    }

    /***
     * 绑定手机
     * @param activity
     * @param callback
     */
    public static void bindPhone(final Activity activity, final OperateCallback callback) {
        if (!isActivityValid(activity)
                || !isInited()
                || !isUserValid()
                || !checkNotNull(callback, "bindPhone OpeResultListener listener")) {
            return;
        }

        // The callback is stored on the provider as well as passed on, because startBindPhone's
        // success branch opens a page without handing it the callback.
        getProvider().setHostCallback(callback);
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        BindPhoneHelper.startBindPhone(activity, callback);
                    }
                }
        );
    }

    /***
     * 云支付，需要传入订单信息
     *
     * @param activity
     * @param callback
     */
    public static void cloudPay(
            final Activity activity, final Map<String, String> args, final OperateCenter.PayCallback callback) {
        if (!isActivityValid(activity) || !isInited()) {
            if (callback != null) {
                // A dead activity or missing initialization gives a non-null callback false with
                // code 49. A null callback is skipped here and, past the guard, passed to
                // PayManager as is.
                callback.onResult(false, 49, "Cloud pay failed: SDK had not init!");
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayManager.getInstance().cloudRecharge(activity, args, callback);
            }
        });
    }

    private static boolean checkNotNull(Object value, String message) {
        boolean ok = value != null;
        if (!ok) {
            Log.e(SdkProvider.LIB_NAME, message + " cannot be null");
        }
        return ok;
    }

    /**
     * Logs on every false result, so each guarded call made before init writes its own error.
     */
    public static boolean isInited() {
        boolean inited = Initializer.isInitialized();
        if (!inited) {
            String tag = SdkProvider.LIB_NAME;
            Log.e(tag, tag + " not inited");
        }
        return inited;
    }

    /**
     * Same pattern as isInited, reading the provider's user validity.
     */
    private static boolean isUserValid() {
        boolean valid = getProvider().isUserValid();
        if (!valid) {
            String tag = SdkProvider.LIB_NAME;
            Log.e(tag, tag + " User not Valid");
        }
        return valid;
    }

    /**
     * AppChecker decides liveness; the log text covers both a null and a finishing activity.
     */
    private static boolean isActivityValid(Activity activity) {
        boolean alive = AppChecker.isActivityAlive(activity);
        if (!alive) {
            Log.e(SdkProvider.LIB_NAME, "Activity cannot be null or isFinishing");
        }
        return alive;
    }

    private static SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

}
