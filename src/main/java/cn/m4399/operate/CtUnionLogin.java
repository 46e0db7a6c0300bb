/*
 * Runs carrier one-key login through the China Telecom CtAuth SDK behind the OperatorAuthApi
 * interface. The SDK is set up from ClientConfig, either once in login or on every fetchAccessCode
 * call, and then PreLoginManager runs a pre-login. When the pre-login succeeds, startAuth opens
 * the SDK's auth activity with page and view configs built by OneKeyAuthConfigBuilder. A
 * successful auth result is kept in authResult and turned by buildSignParams into signed
 * parameters, which TokenExchanger sends with the stored token. Failures are reported and passed
 * to the login-finish listener. setToken also reads authResult, so it relies on an earlier
 * successful auth callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.account.onekey.main.ApiUrls;
import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.TokenExchanger;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;

public class CtUnionLogin implements OperatorAuthApi {
    private final String providerName;
    private final String serviceName;
    private final PreLoginManager loginFlow;
    private final TokenExchanger tokenRequester;
    /**
     * appId comes from the config's CtKey; token comes from its CtApi and is set only when a
     * pre-login inside login succeeds.
     */
    private String appId, token;
    /**
     * Set by initSdk and also returned as isPreLoginSupported, so requestPreLogin refuses to run
     * until login or fetchAccessCode has initialized the SDK.
     */
    private boolean initialized;
    /**
     * Last successful auth result; buildSignParams dereferences it, so it must be assigned before
     * any call that builds sign params.
     */
    private CtLoginResult authResult;
    /**
     * Held so that the next login can unregister it, which keeps at most one hook registered by
     * this instance.
     */
    private ActivityLifecycleCallbacks authPageHook;

    public CtUnionLogin(String provider, String service) {
        this.providerName = provider;
        this.serviceName = service;
        this.loginFlow = new PreLoginManager();
        // These SDK label and version strings are the same ones that reportResult puts in its
        // error events.
        this.tokenRequester = new TokenExchanger(
                "tianyi", "4.5.9", service);
    }

    /**
     * Writes into the map it is given and returns that same instance; both callers pass a fresh
     * HashMap, so the config's extra params are not changed. The sign is computed over the same
     * six values that are stored in plain form, in the fixed order accessToken, authCode,
     * clientId, packageName, service, username. username is "" on the login path and the caller's
     * string on the setToken path.
     */
    private Map<String, String> buildSignParams(
            String username, Map<String, String> deviceParams) {
        Map<String, String> signParams = deviceParams;
        signParams.put("accessCode", authResult.accessToken);
        signParams.put("authCode", authResult.authCode);
        String clientId = OneKeyLoginManager.getInstance().getAppId();
        signParams.put("clientId", clientId);
        String packageName = AppUtils.getPackageName2();
        signParams.put("packageName", packageName);
        signParams.put("service", serviceName);
        signParams.put("username", username);
        signParams.put(
                "sign",
                ApiUrls.sign(
                        authResult.accessToken, authResult.authCode,
                        clientId, packageName, serviceName, username
                )
        );
        return signParams;
    }

    /**
     * Sends one error event with the failure code, the parsed result, the SIM operator and appId;
     * it is called only for failures that are not counted as abandon.
     */
    private void reportResult(int code, CtLoginResult result) {
        new ErrorReportEvent()
                .putResult(new Result<>(code, false, "3rd login failure", result))
                .setSubject("3rd_login")
                .putThirdPartyInfo("tianyi", "4.5.9",
                        Carrier.getSimOperator(), appId)
                .send();
    }

    private void registerAuthPageHook(final Activity activity,
                                      final AuthUiConfig conf) {
        // A new callback is registered on every login, replacing the previous one. The auth page
        // is recognized by its class name.
        if (authPageHook != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(authPageHook);
        }
        authPageHook =
                new ActivityLifecycleCallbacks() {
                    // -1 means the auth page has not paused since this hook was created; 0 or 1
                    // records whether the box was checked or unchecked at the last pause.
                    private int pausedUnchecked = -1;

                    @Override
                    public void onActivityPaused(@NonNull Activity act) {
                        if (act.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                            int id = ResUtils.getIdId("ct_auth_privacy_checkbox");
                            CheckBox checkBox = act.findViewById(id);
                            if (checkBox != null) {
                                // Once set, this stops onActivityResumed from resetting the box,
                                // so the user's choice survives the page going to the background
                                // and coming back.
                                pausedUnchecked = checkBox.isChecked()
                                        ? 0 : 1;
                            }
                        }
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity act) {
                        if (act.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                            // Extend views and labels are bound again on every resume of the auth
                            // page, not only on the first one.
                            ExtendViewBinder.bindExtendViews(act, conf.getButtons());
                            OneKeyLoginManager.getInstance().getLoginState().applyLabels(act);
                            int id = ResUtils.getIdId("ct_auth_privacy_checkbox");
                            CheckBox checkBox = act.findViewById(id);
                            if (checkBox != null && pausedUnchecked == -1) {
                                // Set after bind extend views
                                checkBox.setChecked(conf.isCheckedByDefault());
                            }
                        }
                    }
                };
        activity.getApplication().registerActivityLifecycleCallbacks(authPageHook);
    }

    private void startAuth(final Activity activity,
                           final AuthUiConfig conf,
                           final ListResultCallback callback) {
        // The finish listener is captured before the page opens, so the callback reports to the
        // listener that was current when auth started.
        final EventCallback finisher =
                OneKeyLoginManager.getInstance().getLoginFinishListener();

        OneKeyAuthConfigBuilder confBuilder =
                new OneKeyAuthConfigBuilder(activity.getLayoutInflater());
        SdkLog.logError("====== 3.2 CtUnion use 3rd service...");
        Carrier.logLoginInfo(ResUtils.getStringId("m4399_login_3rd_ct"));
        // The hook is registered before openAuthActivity so that the first resume of the auth page
        // is already caught.
        registerAuthPageHook(activity, conf);
        CtAuth.getInstance().openAuthActivity(
                activity,
                confBuilder.buildPageConfig(conf),
                confBuilder.buildViewConfig(conf),
                new ResultListener() {
                    @Override
                    public void onResult(String data) {
                        CtLoginResult result = CtLoginResult.parse(data);

                        Boolean success = result.isSuccess();
                        SdkLog.logErrorFormat("====== 3.3 CtUnion callback: %s", success);
                        SdkLog.debugLogFormat(
                                "****** 3.3 CtUnion callback: %s", data
                        );
                        if (result.isSuccess()) {
                            // authResult must be assigned before buildSignParams runs, because
                            // that method reads accessToken and authCode from it.
                            CtAuth.getInstance().finishAuthActivity();
                            authResult = result;
                            tokenRequester.exchangeTokenWithNegotiation(
                                    token, buildSignParams("", new HashMap<>(conf.getExtraParams())),
                                    finisher, callback
                            );
                        } else {
                            int code = result.getCode();
                            // These two codes count as abandon. The page is closed and no error
                            // report is sent, but the finish listener is still told.
                            boolean abandon = code == 80200
                                    || code == 80201;
                            // && binds tighter than ||, so the page closes on abandon, or when
                            // there are no extra buttons and the builder did not show another
                            // login way; otherwise the auth page is left open.
                            if (abandon || conf.isButtonsEmpty()
                                    && !confBuilder.otherLoginWayShown) {
                                CtAuth.getInstance().finishAuthActivity();
                            }
                            if (!abandon) {
                                reportResult(code, result);
                            }
                            OneKeyLoginManager.notifyLoginFinished(
                                    finisher, code, result.getMessage()
                            );
                        }
                        // Runs after every auth callback, whether it succeeded or failed.
                        loginFlow.resetPreLogin();
                    }
                }
        );
    }

    /**
     * Inits the China Telecom sdk with the configured app id and secret.
     */
    private void initSdk(ClientConfig conf) {
        // Both callers assign appId before this call, so the SDK gets the current CtKey.
        CtAuth.getInstance().init(
                SdkCore.getAppContext(),
                appId,
                conf.getCtSecret(),
                null
        );
        // The flag is set right after init is called; it does not depend on anything init reports.
        initialized = true;
        SdkLog.logErrorFormat(
                "====== 1.2 Init 3rd service: %s ======", getOperatorName() + ", "
                        + isPreLoginSupported()
        );
    }

    @Override
    public PreLoginStatus2 getConfig() {
        return loginFlow.getLoginResult();
    }

    @Override
    public String getOperatorName() {
        return providerName;
    }

    @Override
    public boolean isPreLoginSupported() {
        return initialized;
    }

    @Override
    public void login(Activity activity, ClientConfig clientConfig, AuthUiConfig conf,
                      EventCallback finisher, ListResultCallback tokenCallback) {
        // The SDK is set up only on the first login; later logins reuse appId and the SDK state.
        if (!initialized) {
            appId = clientConfig.getCtKey();
            initSdk(clientConfig);
            SdkLog.logErrorFormat(
                    "====== 3.1 CtUnion: 3rd service OK: %s", initialized
            );
        }
        loginFlow.preLogin(new ResultCallback<CtPreLoginStatus>() {
            @Override
            public void onResult(Result<CtPreLoginStatus> r) {
                if (r.isSuccess()) {
                    // The CtApi value is read at pre-login success time, so a config change
                    // between calls is picked up before startAuth.
                    token = clientConfig.getCtApi();
                    startAuth(activity, conf, tokenCallback);
                } else {
                    // The pre-login failure code and message go straight to the finish listener,
                    // and the auth page is never opened.
                    OneKeyLoginManager.notifyLoginFinished(finisher, r.getCode(), r.getMessage());
                }
            }
        });
    }

    @Override
    public void fetchAccessCode(ClientConfig clientConfig, KeyLongCallback callback) {
        // All three of CtKey, CtSecret and CtApi must be non-empty; if any is empty, the callback
        // gets 180 with the config-missing message and nothing is initialized.
        if (TextUtils.isEmpty(clientConfig.getCtKey())
                || TextUtils.isEmpty(clientConfig.getCtSecret())
                || TextUtils.isEmpty(clientConfig.getCtApi())) {
            callback.onResult(
                    180L,
                    ResUtils.getString2(ResUtils.getStringId("m4399_login_error_config_miss"))
            );
            return;
        }
        appId = clientConfig.getCtKey();
        // Unlike login, this sets up the SDK again on every call.
        initSdk(clientConfig);
        loginFlow.preLoginWithInfo(appId, serviceName, callback);
        // The exchanger's token is set to appId after the pre-login request has been started.
        tokenRequester.setToken(appId);
    }

    @Override
    public void requestPreLogin(final KeyLongCallback callback) {
        // Until login or fetchAccessCode has set up the SDK, the result is 80103 with the not-init
        // message.
        if (!isPreLoginSupported()) {
            callback.onResult(
                    80103L,
                    ResUtils.getString2(ResUtils.getStringId("m4399_login_error_not_init"))
            );
            return;
        }
        // The pre-login result is passed through as a bare code and message.
        loginFlow.preLogin(new ResultCallback<CtPreLoginStatus>() {
            @Override
            public void onResult(Result<CtPreLoginStatus> r) {
                callback.onResult(r.getCode(), r.getMessage());
            }
        });
    }

    @Override
    public void setToken(String token) {
        // The stored CtApi value stays the exchange token, while the argument is signed as
        // username; the result goes to the global finish listener, not to a list callback.
        tokenRequester.exchangeToken(
                this.token, buildSignParams(token, new HashMap<>()),
                OneKeyLoginManager.getInstance().getLoginFinishListener()
        );
    }
}
