/*
 * Game-facing entry that starts the SDK once through OperateCenter and then gates the floating
 * game box, popups and gift panels behind a readiness flag. Two static AtomicBooleans hold the
 * shared state: initStarted lets init run at most once per process, and initDone is set only when
 * initialization finishes while the server config has notchConfig enabled. Until initDone is set,
 * the UI calls do nothing and the readiness queries return false. Each UI call posts to the
 * activity's UI thread and reads the flag there, at the moment it runs.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

/**
 * 操作功能模块的入口
 */
public class OperateSdk {
    /**
     * Set by the first init call; nothing in this class clears it, so a second init has no effect
     * for the rest of the process.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean initDone = new AtomicBoolean(false);

    /**
     * 获取单例对象。
     *
     * @return 单例
     */
    @NonNull
    public static OperateSdk getInstance() {
        // The instance is created when SingletonHolder is first loaded, which the JVM makes
        // thread-safe without locking.
        return SingletonHolder.instance;
    }

    private boolean isNotchOrInitFlagSet() {
        // Any missing level counts as false, so before the server config arrives this returns
        // false.
        AppConfig appConfig = SdkProvider.getInstance().getServerConfig();
        return appConfig != null
                && appConfig.notchConfig != null
                && appConfig.notchConfig.enabled;
    }

    /**
     * 初始化完成后进入游戏盒默认页面。
     *
     * @param activity 当前上下文
     */
    public void onResume(@NonNull final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read inside the runnable, so a call made just before initialization
                // finishes still acts if the flag is set by the time the UI thread runs it.
                if (initDone.get()) {
                    OperateCenter.getInstance().openGameBoxDefault(activity);
                }
            }
        });
    }

    /**
     * 初始化 sdk
     *
     * @param cxt    上下文参数
     * @param config 配置参数
     * @param cb     初始化完成后的回调
     */
    public void init(@NonNull final Activity cxt, @NonNull final OperateConfig config,
                     @Nullable OneKeyLoginFacade.LoginListener cb) {
        // Only the first caller wins the compare-and-set; later calls return at once, even when
        // they pass a different config or callback, and their callback is never invoked.
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }

        final OperateCenter operateCenter = OperateCenter.getInstance();
        // The config must be stored before operateCenter.init, because that method reads it back
        // through getConfig.
        operateCenter.setConfig(config);
        operateCenter.init(cxt, new OperateCenter.OperateListener() {
            @Override
            public void onInitFinished(boolean userNotNull, UserInfo user) {

                // If the flag is off when initialization finishes, initDone stays false for good
                // and every gated call below stays inert.
                if (isNotchOrInitFlagSet()) {
                    initDone.set(true);
                }

                // The listener is told about completion whether or not initDone was set.
                if (cb != null) {
                    cb.onDone();
                }
            }

            @Override
            public void onSwitchUserAccountFinished(boolean userNotNull, UserInfo user) {
            }

            @Override
            public void onUserAccountLogout(boolean successful) {
            }
        });

        // Runs right after init is started, not after onInitFinished.
        EventLogger.report("APP_DID_FINISH_LAUNCHING");
    }

    /**
     * 检查更新操作，成功或失败通过 callback 返回
     *
     * @param cxt      上下文参数
     * @param callback 结果回调
     */
    public void checkNewVersion(@NonNull final Activity cxt,
                                @NonNull final ResultCallback<Void> callback) {
        cxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With the flag off the check is skipped and SUCCESS is reported at once.
                if (isNotchOrInitFlagSet()) {
                    OperateGate.checkPayEnabled(cxt, callback);
                } else {
                    callback.onResult(Result.SUCCESS);
                }
            }
        });
    }

    /**
     * 显示指定的 popupId 的弹窗
     *
     * @param cxt     上下文参数
     * @param popupId 其它活动的 id
     */
    public void showPopup(@NonNull final Activity cxt, @NonNull final String popupId) {
        cxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    DujiaActivityHelper.getInstance().jumpToActivity(cxt, popupId);
                }
            }
        });
    }

    /**
     * 检测指定的 popupId 的弹窗是否存在
     *
     * @param ctx      上下文参数
     * @param popupId  其他活动的 id
     * @param callback 其他活动结果的回调
     */
    public void openPage(@NonNull String ctx, @NonNull String popupId,
                         @Nullable OperateCallback callback) {
        // Unlike openAuthPage, this forwards without checking initialization or the flag.
        DujiaActivityHelper.getInstance().checkActivityCode(ctx, popupId, callback);
    }

    /**
     * 显示游戏盒悬浮框。
     *
     * @param cxt 上下文参数
     */
    public void showFloat(@NonNull final Activity cxt) {
        cxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    GameBoxManager.getInstance().showGameBox(cxt);
                }
            }
        });
    }

    /**
     * 显示指定的 giftCode 的礼品面板
     *
     * @param cxt      上下文参数
     * @param giftCode 礼品的 giftCode
     */
    public void showService(@NonNull final Activity cxt, @NonNull final String giftCode) {
        cxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    GiftManager.getInstance().openGift(cxt, giftCode);
                }
            }
        });
    }

    /**
     * 检测指定的 giftCode 的礼品是否存在
     *
     * @param cxt      上下文参数
     * @param giftCode 礼品的 giftCode
     * @param callback 礼品结果的回调
     */
    public void openService(@NonNull String cxt, @NonNull String giftCode,
                            @Nullable OperateCallback callback) {
        GiftManager.getInstance().checkGiftCode(cxt, giftCode, callback);
    }

    /**
     * 检测指定的 popupId 的弹窗是否存在
     *
     * @param cxt      上下文参数
     * @param popupId  其它活动的 id
     * @param callback 其它活动结果的回调
     */
    public void openAuthPage(@NonNull String cxt, @NonNull String popupId,
                             @Nullable OperateCallback callback) {
        // When either check fails this returns without calling the callback, so callers cannot
        // tell a refusal from a result that has not arrived yet.
        if (!OperateDispatcher.isInited() || !isNotchOrInitFlagSet()) {
            return;
        }
        DujiaActivityHelper.getInstance().checkActivityCode(cxt, popupId, callback);
    }

    /**
     * activity 弹窗是否已加载完成
     */
    public boolean isPopupReady() {
        // Each readiness query returns false before initDone is set, whatever state the helper or
        // manager is in.
        if (initDone.get()) {
            return DujiaActivityHelper.getInstance().isEnabled();
        }
        return false;
    }

    /**
     * 检测指定的 giftCode 的礼品是否存在
     *
     * @param cxt      上下文参数
     * @param giftCode 礼品的 giftCodeId
     * @param callback 礼品结果的回调
     */
    public void openServicePage(@NonNull String cxt, @NonNull String giftCode,
                                @Nullable OperateCallback callback) {
        if (!OperateDispatcher.isInited() || !isNotchOrInitFlagSet()) {
            return;
        }
        GiftManager.getInstance().checkGiftCode(cxt, giftCode, callback);
    }

    /**
     * 悬浮框是否已加载完成
     */
    public boolean isFloatReady() {
        if (initDone.get()) {
            return GameBoxManager.getInstance().isGameBoxEnabled();
        }
        return false;
    }

    /**
     * 礼品面板是否已加载完成
     */
    public boolean isServiceReady() {
        if (initDone.get()) {
            return GiftManager.getInstance().isGiftEnabled();
        }
        return false;
    }

    /**
     * activity 页面是否已加载完成
     */
    public boolean isPageReady() {
        if (initDone.get()) {
            return DujiaActivityHelper.getInstance().hasActivities();
        }
        return false;
    }

    /**
     * 礼品页面是否已加载完成
     */
    public boolean isServicePageReady() {
        if (initDone.get()) {
            return GiftManager.getInstance().hasGifts();
        }
        return false;
    }

    static class SingletonHolder {
        private static final OperateSdk instance = new OperateSdk();
    }
}
