/*
 * Coordinates one key login as a process-wide singleton. init stores the app text spec, loads the
 * client config and selects an operator impl. prepareLogin reloads the current config and works
 * through its providers until one pre-logs in. startLogin checks the arguments and hands the
 * config to LoginTask, which selects an impl and starts the operator login. The config loader, the
 * impl selector and the login listener are shared by these paths, and isInitialized must be true
 * before pre-login or login. notifyLoginFinished is the common exit: it reports to the listener
 * and then clears it.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.EventCallback;
import cn.m4399.operate.EventData;
import cn.m4399.operate.KeyLongCallback;
import cn.m4399.operate.ListResultCallback;
import cn.m4399.operate.OneKeyResult;
import cn.m4399.operate.OperatorAuthApi;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.QuickLoginLabelsManager;
import cn.m4399.operate.TextSpec;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.ErrorDetail;
import cn.m4399.operate.support.security.Md5Utils;

import java.util.Locale;

/**
 * Entry point of the one key login.
 */
public class OneKeyLoginManager {
    private static final String LOGIN_UNION = "login_union";

    /**
     * Set only after an impl has been selected for a login, and cleared through clearListener,
     * which notifyLoginFinished calls. notifyNegotiation and getLoginFinishListener read it.
     */
    EventCallback loginListener;
    /**
     * Upper-case MD5 of the creation time in milliseconds, fixed for the life of the singleton.
     */
    private final String sessionId =
            Md5Utils.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();

    private final ConfigLoader executor = new ConfigLoader();
    final LoginImplSelector implSelector = new LoginImplSelector();

    private TextSpec config;
    private final QuickLoginLabelsManager loginState = new QuickLoginLabelsManager();

    private OneKeyLoginManager() {
    }

    /**
     * The holder class means the instance is built on the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();
    }

    public static OneKeyLoginManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ErrorDetail buildUserAgent() {
        // The replace strips a snapshot suffix if present, so this literal gives 2.10.1. The
        // result is a string like OneKeyLoginSDK/2.10.1(release;HxW;116), with height before
        // width.
        String sdkVersion = "2.10.1".replace("-SNAPSHOT", "");
        Locale us = Locale.US;
        Integer screenHeight = ResUtils.getScreenHeight();
        Integer screenWidth = ResUtils.getScreenWidth();
        Integer json = 116;
        String release = DeviceInfo.RELEASE;

        return new ErrorDetail(0,
                String.format(us, "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                        sdkVersion, release, screenHeight, screenWidth, json));
    }

    public ErrorDetail getUserAgent() {
        return buildUserAgent();
    }

    /**
     * Loads the client config and initializes a login impl.
     *
     * @param lfConfig Init config.
     */
    public void init(ConfigBuilder lfConfig, TextSpec app, final KeyLongCallback listener) {
        // The spec is stored before the config load starts, so isInitialized already returns true
        // while the load is pending, provided the app context exists.
        this.config = app;

        // 1.0 init ConfigLoader
        SdkLog.forceLogErrorFormat("====== 1.0 Init SDK: %s, %s, %s",
                getSdkVersion(), lfConfig.isDebugEnabled(), app.getText());

        // 1.1
        executor.getConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                SdkLog.forceLogErrorFormat("====== 1.1 Init SDK: %s", result);
                if (result.isSuccess()) {
                    final ClientConfig clientConfig = result.getData();

                    // 2. init LoginImpl
                    implSelector.selectImpl(clientConfig, new LoginImplSelector.LoginCallback() {
                        @Override
                        public void onResult(long code, String text, OperatorAuthApi impl) {
                            // When more providers remain in the config, init reports success even
                            // if this selection failed, since prepareLogin can still move on to
                            // the next one. With no further provider, the selector's code and text
                            // pass through unchanged.
                            if (clientConfig.hasNextMinor()) {
                                listener.onResult(0L, "success");
                            } else {
                                listener.onResult(code, text);
                            }
                        }
                    });
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    public void notifyNegotiation(OneKeyResult user) {
        SdkLog.logErrorFormat("======= Account Negotiation: %s", user);

        // Without a selected impl the login cannot continue, so it is finished through the stored
        // login listener with code 100002.
        if (implSelector.getImpl() == null) {
            notifyLoginFinished(loginListener, 100002L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_object_dead")));
        } else {
            implSelector.getImpl().setToken(user.getToken());
        }
    }

    /**
     * Pre login by current selected mobile operator.
     *
     * Proxies this call to selected operator loginImpl.
     */
    public void prepareLogin(final KeyLongCallback listener) {
        if (!isInitialized()) {
            listener.onResult(80103L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }
        if (listener == null) {
            SdkLog.forceLogMessage("OnResultListener invalid, error code: %s", 2);
            return;
        }

        // trigger first initialize loginImpl if need, retry from min-index
        executor.getCurrentConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    ClientConfig clientConfig = result.getData();
                    // Resetting the index makes every pre-login start from the first provider
                    // rather than where an earlier attempt stopped.
                    clientConfig.resetIndex();
                    tryLogin(clientConfig, listener);
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Tries providers in config order by recursion: each failure, in selection or in pre-login,
     * advances the index and calls tryLogin again. For example, with three providers where the
     * first two fail, the listener receives only the third one's result, whether success or its
     * failure code.
     */
    private void tryLogin(final ClientConfig clientConfig, final KeyLongCallback listener) {
        // select a login impl and pre-login, falling back to the next provider on failure
        implSelector.selectImpl(clientConfig, new LoginImplSelector.LoginCallback() {
            private void retryWithNextProvider(long code, String text) {
                if (clientConfig.hasNextMinor()) {
                    SdkLog.debugLog("/=/=/=/======== WARING: retry more p3rd....");
                    clientConfig.advanceIndex();
                    tryLogin(clientConfig, listener);
                } else {
                    /* tell front, prepare login failed */
                    listener.onResult(code, text);
                }
            }

            @Override
            public void onResult(long code, String text, OperatorAuthApi impl) {
                SdkLog.logErrorFormat("====== 2.0 Login-%s getLoginImpl? %s, %s",
                        impl == null ? "None" : impl.getOperatorName(), code, text);

                if (code == 0L && impl != null) {
                    SdkLog.debugLogFormat("////// %s available", impl.getOperatorName());
                    impl.requestPreLogin(new KeyLongCallback() {
                        @Override
                        public void onResult(long code, String text) {
                            if (code == 0L) {
                                listener.onResult(code, text);
                            } else {
                                retryWithNextProvider(code, text);
                            }
                        }
                    });
                } else {
                    SdkLog.debugLogFormat("////// cannot support service, has next p3rd? %s",
                            clientConfig.hasNextMinor());
                    retryWithNextProvider(code, text);
                }
            }
        });
    }

    /**
     * Static exit shared by the argument checks, LoginTask and TokenExchanger. It notifies the
     * listener, clears the singleton's stored listener, and resets the config loader for every
     * code except 80200 and 80201. A null listener only logs the code.
     */
    public static void notifyLoginFinished(EventCallback listener, long code, String message) {
        if (listener != null) {
            listener.onEvent(code, message, null);
            getInstance().clearListener();

            if (code != 80200L && code != 80201L) {
                // reset and re-use login impl in next login time
                getInstance().executor.reset();
            }
        } else {
            SdkLog.debugLogFormat("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    public void startLogin(final Activity activity, EventCallback listener,
                           ListResultCallback negotiation, AuthUiConfig uiConfig) {
        if (checkArgs(activity, listener, negotiation, uiConfig)) {
            // trigger first initialize loginImpl if need
            executor.getCurrentConfig(
                    new LoginTask(this, listener, activity, uiConfig, negotiation));
        }
    }

    /**
     * Login with user's given parameters.
     */
    public void login(Activity activity, EventCallback listener,
                      AuthUiConfig uiConfig) {
        // Placeholder negotiation; a multi-account result finishes the login instead.
        ListResultCallback accountNegotiation = new NoopNegotiation();

        startLogin(activity, listener, accountNegotiation, uiConfig);
    }

    private boolean checkArgs(Activity activity, EventCallback listener,
                              ListResultCallback negotiation, AuthUiConfig uiConfig) {
        // Checks run in this order and stop at the first failure. A null listener can only be
        // logged. The other checks finish the login with code 4 for a null negotiation, 1 for a
        // dead activity, 80103 for no init and 5 for a privacy error.
        if (listener == null) {
            SdkLog.forceLogMessage("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }

        if (negotiation == null) {
            notifyLoginFinished(listener, 4L,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_invalid_negotiation")));
            return false;
        }

        if (!AppChecker.isActivityAlive(activity)) {
            notifyLoginFinished(listener, 1L, "'activity invalid: null or is finishing");
            return false;
        }

        if (!isInitialized()) {
            notifyLoginFinished(listener, 80103L,
                    activity.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return false;
        }

        // A non-zero value is a string resource id whose text becomes the error message; zero lets
        // the login continue.
        int privacyError = uiConfig.getPrivacyConfig().getErrorRes();

        if (privacyError != 0) {
            notifyLoginFinished(listener, 5L, activity.getString(privacyError));
            return false;
        }

        SdkLog.debugLog("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public String getAppId() {
        // Both getters read the spec saved by init, so they require init to have run.
        return config.getText();
    }

    public String getAppKey() {
        return config.getLabel();
    }

    public synchronized void clearListener() {
        loginListener = null;
    }

    public QuickLoginLabelsManager getLoginState() {
        return loginState;
    }

    public PreLoginStatus2 getLoginError() {
        // Without a selected impl, a default status with code 80103 is returned instead of null.
        return implSelector.getImpl() != null
                ? implSelector.getImpl().getConfig()
                : new PreLoginStatus2(80103L,
                3,
                3,
                "");
    }

    /**
     * Only checks that init stored a spec and that the app context exists; it does not wait for
     * the config load or impl selection.
     */
    public boolean isInitialized() {
        return config != null && SdkCore.getAppContext() != null;
    }

    public OperatorAuthApi getLoginImpl() {
        return implSelector.getImpl();
    }

    public EventCallback getLoginFinishListener() {
        // The field is read once into a local so the null check and the return see the same value.
        // When no listener is set, a callback that only logs is returned, so callers never receive
        // null.
        EventCallback listener = loginListener;
        if (listener == null) {
            return new EventCallback() {
                @Override
                public void onEvent(long code, String message, EventData data) {
                    SdkLog.wtfFormat("Why OnLoginFinishedListener is null?");
                }
            };
        }

        return listener;
    }

    public static String getSdkVersion() {
        return "2.10.1+116";
    }

    public String getSessionId() {
        return sessionId;
    }
}
