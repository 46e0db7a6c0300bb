package cn.m4399.operate;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.api.QuitGameHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;

/**
 * SDK 对外接口。
 */
public class OperateCenter {

    /**
     * The single process-wide instance, created on first use in getInstance. Config and listeners
     * live on it, so every caller shares one setConfig and init state.
     */
    private static OperateCenter instance;
    private OperateConfig config;
    private OperateListener accountListener;
    private lifecycle.Openable listener;

    private OperateCenter() {
    }

    /**
     * Static pass-through that needs no instance or config, so it can be called before getInstance
     * or init.
     */
    public static void checkPopup(@NonNull String key, @NonNull String value, @Nullable OperateCallback callback) {
        OperateDispatcher.checkPopup(key, value, callback);
    }

    public static void checkService(@NonNull String key, @NonNull String value, @Nullable OperateCallback callback) {
        OperateDispatcher.checkService(key, value, callback);
    }

    /**
     * Return SDK version.
     *
     * @return The version string.
     */
    public static String getVersion() {
        return SdkProvider.getVersion();
    }

    /**
     * Get instance of SDK.
     *
     * @return The instance.
     */
    public static OperateCenter getInstance() {
        // Creation happens under the class lock, so threads racing on the first call still get one
        // instance. Reading instance outside the lock is fine because it only ever changes from
        // null to a value.
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    /**
     * 设置配置对象
     *
     * @param cfg 配置对象
     */
    public void setConfig(OperateConfig cfg) {
        this.config = cfg;
    }

    /**
     * 设置监听器
     *
     * @param listener The listener.
     */
    public void setListener(lifecycle.Openable listener) {
        this.listener = listener;
    }

    /**
     * 设置服务器地址
     *
     * @param url server url
     */
    public void setServer(String url) {
        // Checks the singleton rather than this. Until a config is set and the provider holds a
        // context, the call does nothing and reports nothing.
        if (OperateCenter.getInstance().getConfig() == null
                || !SdkProvider.getInstance().hasContext()) {
            return;
        }
        AccountFacade.setServer2(url);
    }

    /**
     * Show the shortcut share UI.
     *
     * @param activity The context will be used.
     */
    public void showShare(Activity activity) {
        OperateDispatcher.showShare(activity);
    }

    /**
     * 调出退出游戏的提示界面
     */
    public void quitGame(Activity activity, final QuitListener quitListener) {
        OperateDispatcher.quitGame(activity, quitListener);
    }

    /**
     * 进入游戏盒首页指定游戏的详情 h5 界面
     *
     * @param pkgId 需要进入的游戏的包名
     */
    public void openGameBoxWithId(final Activity activity, final int pkgId, final String traceId) {
        OperateDispatcher.openGameBoxWithId(activity, pkgId, traceId);
    }

    /**
     * 调出用户中心
     */
    public void showUserCenter(final Activity activity) {
        OperateDispatcher.showUserCenter(activity);
    }

    /**
     * 进入游戏盒首页
     */
    public void openGameBox(final Activity activity) {
        OperateDispatcher.openGameBox(activity);
    }

    /**
     * 进入游戏盒
     */
    public void openGameBoxIfReady(final Activity activity) {
        OperateDispatcher.openGameBoxIfReady(activity);
    }

    /**
     * Enter the default page of game box.
     *
     * @param activity Current context.
     */
    public void openGameBoxDefault(final Activity activity) {
        OperateDispatcher.openGameBoxDefault(activity);
    }

    public void openGameForum(Activity activity) {
        OperateDispatcher.openGameForum(activity);
    }

    /**
     * 进入游戏盒论坛
     */
    public void openGameBoxForum(final Activity activity, final int fid) {
        OperateDispatcher.openGameBoxForum(activity, fid);
    }

    /**
     * 进入游戏盒游戏福利
     */
    public void openGameBoxForGame(final Activity activity) {
        OperateDispatcher.openGameBoxForGame(activity);
    }

    /**
     * 没有返回按钮的盒子
     *
     * @param activity 当前 activity
     */
    public void openGameBoxPlain(final Activity activity) {
        OperateDispatcher.openGameBoxPlain(activity);
    }

    /**
     * 手机帐号一键登录
     */
    public void loginWithQuickAccount(final Activity activity, LoginCallback cb) {
        OperateDispatcher.loginWithQuickAccount(activity, cb);
    }

    /**
     * 使用游戏盒里注册或绑定手机
     */
    public void upgradeInGameBox(final Activity activity, final OperateCallback callback) {
        OperateDispatcher.upgradeInGameBox(activity, callback);
    }

    /**
     * 跳转到游戏商城
     */
    public void openGameMall(final OperateCallback callback) {
        OperateDispatcher.openGameMall(callback);
    }

    /**
     * 开启防沉迷系统
     */
    public void startAuthenticate(Activity ctx, OperateCallback callback) {
        OperateDispatcher.startAuthenticate(ctx, callback);
    }

    /**
     * 手机绑定
     */
    public void bindPhone(Activity ctx, OperateCallback callback) {
        OperateDispatcher.bindPhone(ctx, callback);
    }

    /**
     * Query the result of binding phone.
     */
    public void queryBindPhoneState(OperateCallback callback) {
        OperateDispatcher.queryBindPhoneState(callback);
    }


    /**
     * Show the shortcut share UI.
     *
     * @param activity The context will be used.
     */
    public void showShareWindow(Activity activity) {
        OperateDispatcher.showShareWindow(activity);
    }

    /**
     * 检查升级状态
     */
    public void checkUpgrade(Activity context,
                             final ActionCallback<PaymentInfo> callback) {
        OperateDispatcher.checkUpgrade(context, callback);
    }

    /**
     * 启动快速升级
     *
     * @param payInfo  订单信息
     * @param callback 交易流程结果回调
     */
    public void startQuickUpgrade(PaymentInfo payInfo,
                                  final ActionCallback<Void> callback) {
        OperateDispatcher.startQuickUpgrade(payInfo, callback);
    }

    /**
     * 启动 sdk 游戏盒子支付过程
     *
     * @param payInfo  订单信息
     * @param callback 交易流程结果回调
     */
    public void startGameUpgrade(PaymentInfo payInfo,
                                 final ActionCallback<Void> callback) {
        OperateDispatcher.startGameUpgrade(payInfo, callback);
    }

    /**
     * 进入第三方应用入口
     */
    public void startOperate(final Activity activity, final OperateConfig config, final OperateCallback callback) {
        OperateDispatcher.startOperate(activity, config, callback);
    }

    /**
     * Stays null until setConfig is called. init passes this value on, so setConfig must come
     * first.
     */
    public OperateConfig getConfig() {
        return config;
    }

    /**
     * 根据类型创建游戏盒的 view
     */
    public View createGameBoxView(final Activity activity, final String type, OperateCallback cb, OperateCallback closeCallback) {
        return OperateDispatcher.createGameBoxView(activity, type, cb, closeCallback);
    }

    /**
     * 获取当前用户的公开信息。
     */
    public UserInfo getCurrentUser() {
        return OperateDispatcher.getCurrentUser();
    }

    public final OperateListener getAccountListener() {
        return accountListener;
    }

    public lifecycle.Openable getListener() {
        return listener;
    }

    public boolean hasListener() {
        return this.listener != null;
    }

    /**
     * 初始化 sdk
     *
     * @param cxt 当前 activity
     * @param cb  初始化及帐号状态回调
     */
    public void init(final Activity cxt, final OperateCenter.OperateListener cb) {
        // The listener is stored before dispatching, so getAccountListener already returns it
        // while initOperate runs.
        this.accountListener = cb;
        // Passes the config stored by setConfig. If init is called before setConfig, this passes
        // null.
        OperateDispatcher.initOperate(cxt, this.getConfig(), cb);
    }

    /**
     * 检查 sdk 是否已登录。
     *
     * @return true 已登录；否则未登录。
     */
    public boolean isLoggedIn() {
        return OperateDispatcher.isLoggedIn();
    }

    /**
     * SDK 登录
     *
     * @param activity activity
     * @param callback 登录结果回调
     */
    public void login(final Activity activity, LoginCallback callback) {
        OperateDispatcher.login(activity, callback);
    }

    /**
     * Logout on current running state.
     */
    public void logout() {
        OperateDispatcher.logout();
    }

    /**
     * Recharge on arbitrary activity.
     *
     * @param activity     The activity start the payment action.
     * @param amount       The amount of this payment.
     * @param attachedInfo The attached info.
     * @param cpOrderId    The order ID.
     * @param callback     The result callback.
     */
    public void recharge(final Activity activity,
                         final int amount,
                         final String attachedInfo,
                         final String cpOrderId,
                         final PayCallback callback) {

        // cpOrderId becomes the order's commodity. The order is built on the caller's thread, and
        // only the payment start is handed to the UI thread.
        rechargeOnUiThread(activity, new Order(amount, attachedInfo).setCommodity(cpOrderId), callback);
    }

    /**
     * Recharge on UI thread.
     *
     * @param activity The activity start the payment action.
     * @param order    The order to pay.
     * @param callback The result callback.
     */
    public void rechargeOnUiThread(final Activity activity,
                                   final Order order,
                                   final PayCallback callback) {
        // A null or finishing activity drops the request. The callback is never invoked; only an
        // error is logged.
        if (!isActivityValid(activity)) {
            return;
        }

        // PayManager.recharge always runs on the activity's UI thread. If the caller is already on
        // it, the call runs before this method returns; otherwise it is queued.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayManager.getInstance().recharge(activity, order, callback);
            }
        });
    }

    /**
     * Cloud pay.
     *
     * @param activity        The activity.
     * @param optimumPayInfos The product info.
     * @param callback        The result callback.
     */
    public void cloudPay(final Activity activity,
                         final Map<String, String> optimumPayInfos,
                         final PayCallback callback) {
        OperateDispatcher.cloudPay(activity, optimumPayInfos, callback);
    }

    /**
     * Exit application.
     */
    public void exitGame() {
        OperateDispatcher.exitGame();
    }

    /**
     * 根据 key-value 来调用相应的功能
     */
    public void runExtension(Activity ctx, Map<String, String> extension) {
        OperateDispatcher.runExtension(ctx, extension);
    }

    /**
     * Logs under the library tag when the check fails and returns AppChecker's answer unchanged.
     */
    private static boolean isActivityValid(final Activity activity) {
        boolean activityReady = AppChecker.isActivityAlive(activity);

        if (!activityReady) {
            Log.e(SdkProvider.LIBRARY_NAME,
                    "Activity cannot be null or isFinishing");
        }

        return activityReady;
    }

    /**
     * 登录结果回调接口
     */
    public interface LoginCallback {

        /**
         * 登录结果回调接口
         *
         * @param success  是否成功
         * @param stateMsg 出错码
         * @param userInfo 用户信息
         */
        void onLoginFinished(boolean success, int stateMsg, UserInfo userInfo);
    }

    /**
     * Result callback interface by order.
     */
    public interface PayCallback {
        /**
         * Payment result callback
         *
         * @param success Whether payment success or not
         * @param stateMsg The state message code
         * @param payInfo The payment info
         */
        void onResult(boolean success, final int stateMsg, String payInfo);
    }

    /**
     * Adds no members of its own; it only re-exposes QuitGameCallback under this class.
     */
    public interface QuitListener extends QuitGameHandler.QuitGameCallback {
    }

    /**
     * User interface.
     */
    public interface OperateListener {
        /**
         * Finished to prepare the resources to initialization.
         *
         * @param userNotNull Whether user is not null.
         * @param user        The user.
         */
        void onInitFinished(boolean userNotNull, UserInfo user);

        /**
         * Started or changed to the new user.
         *
         * @param userNotNull Whether user is not null.
         * @param user        The user.
         */
        void onSwitchUserAccountFinished(boolean userNotNull, UserInfo user);

        /**
         * User is going to switch another account.
         *
         * @param successful Whether user logged out successfully.
         */
        void onUserAccountLogout(boolean successful);
    }
}
