/*
 * Drives SDK start-up. init guards against re-entry with a three-value state. doInit then
 * configures the core SDK, logging and the native library, and asks the provider to load the
 * server config. On success it runs the lint checks. A cloud game ends init at once. Any other
 * game goes through the upgrade check, the maintenance dialog and the paid-game check, then login
 * verification, session watching and a pay reset. finishInit moves the state to DONE and reports
 * the outcome to the account listener only once. The configured flag keeps the core options fixed
 * after their first successful setup.
 */
package cn.m4399.operate.initilize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayApiConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.SessionWatcher;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.account.LoginPopup;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.dll.DllLoader;
import cn.m4399.operate.flavor.pad.PadGameCheck;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.ErrorDetail;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.PrefsUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Initializer {
    /**
     * State runs from IDLE, to INITIALIZING while doInit runs, to DONE once finishInit is reached.
     * A failed cloud init drops back to IDLE so init can be called again.
     */
    private final static int STATE_IDLE = 0;
    private final static int STATE_INITIALIZING = 1;
    private final static int STATE_DONE = 2;

    static {
        SdkCore.configureLogger(SdkProvider.LIBRARY_NAME, "release");
    }

    /**
     * Each row pairs two host names. The table goes to the core together with checkUrls and the
     * domain-change listener in initSdk.
     */
    private final static String[][] hostReplacements = {
            {"m.sdkapi.example", "ext-sdk.sdkapi2.example"},
            {"apps.portal.example", "ext-fcm.fcmapi2.example"},
            {"sdk-tj.imgcdn.example", "ext-tj-sdk.sdkapi2.example"},
            {"ptlogin.portal.example", "extlogin.portal.example"}
    };

    private static final String[] checkUrls = {
            "https://m.sdkapi.example/resource/openapiv2/check.html"
    };
    /**
     * Static and protected, so one value is shared by every caller in the process.
     */
    protected static int initState = STATE_IDLE;
    public static SdkLogger logger = LogHelper.createLogger("Initialize");
    // Keep config being not changed after the first SDK initialization is finished.
    private static boolean configured;
    private static final int apiLevelThreshold = 27;

    /**
     * Builds the user-agent text from three saved switches, each defaulting to 0, which adds
     * nothing. Example: env 1, branch 2, fcmEnv 0 gives "4399android 4399OperateSDK
     * Environment:Test-y". The branch suffix is appended even when env is 0, giving "4399android
     * 4399OperateSDK-x". The result is added as a request interceptor in initSdk.
     */
    private static ErrorDetail buildUserAgent() {
        int env = PrefsUtil.getInt("server_environment_key", 0);
        int branch = PrefsUtil.getInt("server_branch_key", 0);
        int fcmEnv = PrefsUtil.getInt("fcm_environment_key", 0);
        String ua = "4399android 4399OperateSDK";
        if (env == 1) {
            ua += " Environment:Test";
        } else if (env == 2) {
            ua += " Environment:Lct";
        } else if (env == 3) {
            ua += " Environment:Gray";
        }
        if (branch == 1) {
            ua += "-x";
        } else if (branch == 2) {
            ua += "-y";
        }
        if (fcmEnv == 1) {
            ua += " Environment:fcm_test";
        } else if (fcmEnv == 2) {
            ua += " Environment:fcm_beiyong";
        } else if (fcmEnv == 3) {
            ua += " Environment:fcm_lct";
        }

        return new ErrorDetail(ua);
    }

    /**
     * Takes effect at most once per process. Later calls return at once, even with a different
     * config, so the game key and options of the first completed call stay in force. The
     * application context is used for the options rather than the activity.
     */
    public static void initSdk(Activity ctx, OperateConfig config) {
        if (configured) {
            return;
        }
        logger.verbose(config);

        SdkCore.Options options = new SdkCore.Options(ctx.getApplicationContext());
        options.setAppId(config.getGameKey())
                .setSdkName(SdkProvider.LIBRARY_NAME)
                .setSdkChannel(ResUtils.getString2(ResUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                .setSdkVersion(SdkProvider.getVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .addInterceptor(buildUserAgent())
                .addInterceptor(OneKeyLoginManager.getInstance().getUserAgent())
                .setThemeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .setEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_right"))
                .setExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_left"))
                .setPopEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_left"))
                .setPopExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_right"))
                .setWindowAnimStyle(ResUtils.getStyleId("m4399.Anim.Slide"))
                .setSafeMode(config.isCompatNotch())
                .setUploadCrash(true)
                .setHosts(hostReplacements,
                        checkUrls, new DomainRecovery.DomainChangeListener() {
                            @Override
                            public void onDomainChanged(String previous, String newOne) {
                                // Reports each domain switch with the previous and new host names.
                                new ErrorReporter().withAction("net.domain_recovery")
                                        .put("prev", previous).put("current", newOne).send();
                            }
                        })
        ;

        SdkCore.init(options);
        // Each getter reads the current user at call time, so later logins are reflected. Note the
        // mapping: the app key is the user's state, the channel is the uid, and the name is the
        // user name.
        SdkCore.setInfoProvider(new SdkCore.InfoProvider() {
            @Override
            public String getAppKey() {
                return SdkProvider.getInstance().getUser().state;
            }

            @Override
            public String getChannel() {
                return SdkProvider.getInstance().getUser().uid;
            }

            @Override
            public String name() {
                return SdkProvider.getInstance().getUser().name;
            }
        });

        SdkCore.setHostProvider(SdkProvider.getInstance());

        // Set only at the end. If any step above throws, the flag stays false and the next call
        // tries the whole setup again.
        configured = true;
    }

    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi", "SoonBlockedPrivateApi", "DiscouragedPrivateApi"})
    private static void disableHiddenApiWarning() {
        try {
            if (DeviceInfo.SDK_INT > apiLevelThreshold) {
                Class<?> cls = Class.forName("android.content.pm.PackageParser$Package");
                Constructor<?> declaredConstructor = cls.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);

                Class<?> cls2 = Class.forName("android.app.ActivityThread");
                Method declaredMethod = cls2.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                Object invoke = declaredMethod.invoke(null);

                Field declaredField = cls2.getDeclaredField("mHiddenApiWarningShown");
                declaredField.setAccessible(true);
                declaredField.setBoolean(invoke, true);
            }
        } catch (Throwable e) {
            // Never crash on this
        }
    }

    /**
     * Refuses calls while a run is in progress. After a finished run it takes a short path only
     * when the game key matches and the activity has the same hash code as the stored one. In that
     * case it refreshes the stored activity and tells the listener right away whether the current
     * user is valid. Any other case, including a new game key, restarts the whole flow.
     */
    public static void init(final Activity ctx, final OperateConfig config) {
        if (initState == STATE_INITIALIZING) {
            LogHelper.SKETCH_LOGGER.verbose(SdkProvider.LIBRARY_NAME + " is initializing, refuse this time!!!");
            return;
        }

        if (initState == STATE_DONE) {
            final String oldKey = SdkProvider.getInstance().getServerInfo().gameKey;
            LogHelper.SKETCH_LOGGER.verbose("{0}: {1} had initialized, while current is {2}", SdkProvider.LIBRARY_NAME, oldKey,
                    config.getGameKey());
            // oldKey is dereferenced, so the server info must hold a game key once init is done.
            if (oldKey.equals(config.getGameKey()) && ctx.hashCode() == SdkProvider.getInstance().getActivity().hashCode()) {
                SdkProvider.getInstance().updateActivity(ctx);
                UserModel user = SdkProvider.getInstance().getUser();
                notifyInitFinished(user.isValid(), user.toUser());
                return;
            }
        }

        // The state is set before doInit, so any call to init made during the flow is refused
        // above.
        initState = STATE_INITIALIZING;
        doInit(ctx, config);
    }

    /**
     * Expects the account listener to be set on OperateCenter before init reaches this point.
     */
    private static void notifyInitFinished(boolean success, UserInfo user) {
        OperateCenter.getInstance().getAccountListener().onInitFinished(success, user);
    }

    /**
     * Only an invalid user is handled here: init ends as failed and the login popup opens. A valid
     * result is not reported from this callback.
     */
    private static void verifyLogin(final Activity ctx) {
        SdkProvider.getInstance().login(ctx, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (!result.getData().isValid()) {
                    finishInit(false, new UserInfo());
                    LoginPopup.showLoginPopup(ctx);
                }
            }
        });
    }

    /**
     * Order matters. initSdk must run first, because configureLogging reads the main directory
     * from the core options. A missing native library ends init as failed before the provider is
     * contacted.
     */
    private static void doInit(final Activity ctx, final OperateConfig config) {
        initSdk(ctx, config);
        LogConfigurator.configureLogging(config.isDebugEnabled());
        disableHiddenApiWarning();
        if (!loadNativeLibrary()) {
            finishInit(false, new UserInfo());
            return;
        }
        PayApiConfig.refreshPayUrl();

        final SdkProvider provider = SdkProvider.getInstance();
        provider.init(ctx, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    // Lint runs only when checking is enabled and the game is not a cloud game. A
                    // cloud game always gets the warning log instead.
                    if (config.isCheckEnable() && !config.isForCloud()) {
                        new SdkLint(ctx.getApplicationContext(), config.isDebugEnabled(),
                                provider.getServerInfo().lintInfo).runChecks(ctx);
                    } else {
                        logger.verbose("4399 OPERATE WARNING: sdk checker disabled, check " +
                                "developer guide carefully...");
                    }

                    // For cloud games, init finishes here without the upgrade and maintenance flow.
                    if (config.isForCloud()) {
                        finishInit(false, new UserInfo());
                    } else {
                        checkUpgrade(ctx, SdkProvider.getInstance().getServerInfo());
                        // The DLL is initialized now with the builtin strategy or when no
                        // agreement is needed. Otherwise it is not started here.
                        if (DllLoader.isBuiltinStrategy() || !SdkProvider.getInstance().isAgreementNeeded()) {
                            DllLoader.initDll(ctx);
                        }
                    }
                } else {
                    // A failed cloud init goes back to IDLE and notifies directly, so init may be
                    // retried. A non-cloud failure instead ends in DONE via finishInit, which
                    // notifies the listener before the app is killed.
                    if (config.isForCloud()) {
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_pay_cloud_error_init"));
                        initState = STATE_IDLE;
                        notifyInitFinished(false, new UserInfo());
                    } else {
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_init_config_error"));
                        finishInit(false, new UserInfo());
                        AppUtils.killApp(provider.getActivity());
                    }
                }
            }
        });
    }

    /**
     * The maintenance web dialog shows only when maintenance is both enabled and active.
     * Dismissing it, or skipping it, continues with enterMainFlow. It is reached from
     * checkUpgrade, UpgradeCheckCallback and UpgradeDismissListener.
     */
    static void showMaintenance(final Activity ctx, AppConfig appConfig) {
        if (appConfig.maintain.enabled && appConfig.maintain.active) {
            AppConfig.MaintainConfig config = appConfig.maintain;
            final MaintainDialog dialog =
                    new MaintainDialog(ctx, config.url, config.title, config.closable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    enterMainFlow(ctx);
                }
            });

            dialog.show();
        } else {
            enterMainFlow(ctx);
        }
    }

    /**
     * Once DONE, later calls neither change the state nor notify, so the listener hears at most
     * one outcome per run. A fresh run can only come from init resetting the state to
     * INITIALIZING.
     */
    public static void finishInit(boolean success, UserInfo user) {
        if (isInitialized()) {
            return;
        }
        initState = STATE_DONE;

        notifyInitFinished(success, user);
    }

    public static boolean isInitialized() {
        return initState == STATE_DONE;
    }

    /**
     * Continues once the paid check reports, whatever its result. It verifies the login, starts
     * the session watcher, and resets the pay state when pay is enabled in the server config.
     */
    private static void enterMainFlow(final Activity ctx) {
        PadGameCheck.checkPaid(ctx, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                verifyLogin(ctx);
                new SessionWatcher().start();
                if (SdkProvider.getInstance().getServerInfo().payConfig.enabled) {
                    PayManager.getInstance().resetState();
                }
            }
        });
    }

    private static void checkUpgrade(final Activity ctx, final AppConfig config) {
        AppConfig.UpgradeConfig upgrade = config.upgrade;
        // Skip the quick upgrade check when it is disabled or flagged to be skipped.
        if (!upgrade.enabled || upgrade.skipQuickCheck) {
            showMaintenance(ctx, config);
            return;
        }

        // From here, result handling, including the later maintenance step, passes to
        // UpgradeCheckCallback.
        UpgradeManager.requestUpgradeInfo(new UpgradeCheckCallback(ctx, config));
    }

    /**
     * Catches Throwable, so an UnsatisfiedLinkError from a missing or mismatched library becomes
     * false instead of crashing init.
     */
    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("m4399OperateSDKNative");

            return true;
        } catch (Throwable e) {
            e.printStackTrace();

            return false;
        }
    }

}
