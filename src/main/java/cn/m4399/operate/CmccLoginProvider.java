/*
 * Drives a carrier one-key login. fetchAccessCode checks the client config, creates the vendor
 * auth helper and starts pre-login through the CmccPreLogin queue; login waits for a successful
 * pre-login and then opens the vendor auth page. When the auth callback succeeds, its token is
 * stored in tokenResult and exchanged through TokenExchanger with signed parameters built by
 * buildLoginParams. An application-wide lifecycle watcher restyles the vendor auth activity while
 * it is created and resumed. authHelper, accessKey and tokenResult are shared mutable fields, so
 * fetchAccessCode has to run before login, and setToken relies on a token stored by an earlier
 * successful auth.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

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

public class CmccLoginProvider implements OperatorAuthApi {

    /**
     * Passed as the last argument of the vendor auth request in startCmccAuth.
     */
    private static final int REQUEST_CODE = 110;

    /**
     * startCmccAuth's start listener treats this status as success; any other status ends the
     * login with that status parsed as an int.
     */
    public static final String CMCC_RESULT_OK = "200087";

    /**
     * Holds pre-login state: fetchAccessCode starts it, login and requestPreLogin wait on it, and
     * each auth callback resets it.
     */
    private final CmccPreLogin callbackQueue;
    /**
     * Built once per provider with the "cmcc" channel, the SDK version and the service name; both
     * token exchange paths go through it.
     */
    private final TokenExchanger loginController;
    private final String platform;
    private final String serviceName;

    /**
     * Created in fetchAccessCode. startCmccAuth and the page watcher use it, so it stays null
     * until fetchAccessCode has passed its config check.
     */
    private com.cmic.gen.sdk.auth.a_2 authHelper;
    /**
     * Set from config.getCmApi() in login and passed to both token exchanges.
     */
    private String accessKey;
    /**
     * Last successful auth result. buildLoginParams reads its token, so it must be set before an
     * exchange is attempted.
     */
    private PreLoginStatus tokenResult;
    private ActivityLifecycleCallbacks authWatcher;

    public CmccLoginProvider(String platform, String serviceName) {
        this.platform = platform;
        this.serviceName = serviceName;
        callbackQueue = new CmccPreLogin();
        loginController = new TokenExchanger("cmcc", SdkVersion.VERSION_NAME, serviceName);
    }

    /**
     * Writes access token, client id, package name, service and username (the auth code) into
     * extras in place and returns the same map. The sign covers token, client id, package name,
     * service and auth code in that order, so it matches the values put into the map. The auth
     * path passes an empty auth code and a copy of the UI extra params; setToken passes the access
     * code and a new empty map.
     */
    private Map<String, String> buildLoginParams(String authCode, Map<String, String> extras) {
        extras.put("accessToken", tokenResult.token);

        String clientId = OneKeyLoginManager.getInstance().getAppId();
        extras.put("clientId", clientId);

        String packageName = AppUtils.getPackageName2();
        extras.put("packageName", packageName);

        extras.put("service", serviceName);
        extras.put("username", authCode);

        String sign = ApiUrls.sign(tokenResult.token, clientId, packageName, serviceName, authCode);
        extras.put("sign", sign);

        return extras;
    }

    /**
     * Sends a "3rd_login" error event carrying the failed result, the legacy SDK version, the
     * current SIM operator and the app id used for the auth request.
     */
    private void reportLoginFailure(int errorCode, PreLoginStatus result, String openAppId) {
        new ErrorReportEvent()
                .putResult(
                        new Result<>(errorCode, false, "cm union login failure", result))
                .setType("3rd_login")
                .setSdkInfo("cmcc", SdkVersion.LEGACY_VERSION_NAME, Carrier.getSimOperator(),
                        openAppId)
                .send();
    }

    private void registerAuthActivityWatcher(
            final Activity host, final AuthUiConfig uiConfig) {
        // Registers application-wide callbacks. They unregister on the first destroyed activity of
        // any kind, not only the auth activity. A watcher left from an earlier login is removed first.
        if (authWatcher != null) {
            host.getApplication().unregisterActivityLifecycleCallbacks(authWatcher);
        }
        // The assignment inside the call keeps authWatcher pointing at the new watcher, so the
        // next login or the watcher's own destroy callback can remove it.
        host.getApplication().registerActivityLifecycleCallbacks(
                authWatcher = new ActivityLifecycleCallbacks() {
                    private boolean isAuthActivity(Activity activity) {
                        return activity.getClass().getName()
                                .equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
                    }

                    // Only the vendor auth activity is changed: a new configurator builds the
                    // custom view from uiConfig, and the view's e0 result is passed to the
                    // helper's D. This runs from pre-created, created and resumed, so one activity
                    // can be configured more than once.
                    private void configureAuthView(Activity activity) {
                        if (isAuthActivity(activity)) {
                            AuthPageConfigurator configurator = new AuthPageConfigurator();
                            configurator.configure(uiConfig);
                            com.cmic.gen.sdk.view.c_2.b_2 authView =
                                    configurator.buildAuthView(activity, uiConfig);
                            authHelper.D(authView.e0());
                        }
                    }

                    @Override
                    public void onActivityCreated(@NonNull Activity activity,
                            Bundle savedInstanceState) {
                        SdkLog.debugLog("++++ onActivityCreated  ++++");
                        configureAuthView(activity);
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        // The field is cleared only if it still refers to this watcher, so a newer
                        // watcher registered by a later login is kept.
                        if (authWatcher == this) {
                            authWatcher = null;
                        }
                    }

                    @Override
                    public void onActivityPreCreated(@NonNull Activity activity,
                            @Nullable Bundle savedInstanceState) {
                        // Android delivers pre-created callbacks only on newer versions;
                        // onActivityCreated covers the rest.
                        SdkLog.debugLog("---- onActivityPreCreated  ----");
                        configureAuthView(activity);
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        if (isAuthActivity(activity)) {
                            configureAuthView(activity);
                            // On resume, labels from the shared login state are applied after the
                            // view has been rebuilt.
                            OneKeyLoginManager.getInstance().getLoginState().applyLabels(activity);
                        }
                    }
                });
    }

    /**
     * Sets a start listener, logs, installs the page watcher, then issues the auth request. The
     * watcher is registered before the request so that callbacks from an auth activity opened by
     * it are not missed.
     */
    private void startCmccAuth(
            final Activity host, String id, String key,
            final AuthUiConfig config, ListResultCallback callback) {

        EventCallback finish = OneKeyLoginManager.getInstance().getLoginFinishListener();
        authHelper.E(new com.cmic.gen.sdk.view.h_2() {
            @Override
            public void a(String vendorStatus, JSONObject responseBody) {
                SdkLog.logErrorFormat("====== 3.3 CmUnion activity start result: %s(%s)",
                        vendorStatus, CMCC_RESULT_OK);
                // Only a non-success start status ends the login here; on success, completion is
                // left to the auth callback below.
                if (!vendorStatus.equals(CMCC_RESULT_OK)) {
                    OneKeyLoginManager.notifyLoginFinished(finish, Integer.parseInt(vendorStatus),
                            String.valueOf(responseBody));
                }
            }
        });

        SdkLog.logError("====== 3.2 CmUnion use 3rd service...");
        Carrier.logLoginInfo(
                ResUtils.getStringId("m4399_login_3rd_cm"));
        registerAuthActivityWatcher(host, config);
        authHelper.z(id, key, new com.cmic.gen.sdk.auth.b_2() {
            @Override
            public void a(int errCode, JSONObject jsonObject) {
                final PreLoginStatus result = PreLoginStatus.parse(jsonObject);
                SdkLog.logErrorFormat("====== 3.3 CmUnion callback: %s", result.isSuccess());
                SdkLog.debugLogFormat("****** 3.3 CmUnion callback: %s, %s", errCode,
                        jsonObject);

                // The token is stored before buildLoginParams reads it. The exchange uses a copy
                // of the UI extra params, so the config's own map is not modified.
                if (result.isSuccess()) {
                    tokenResult = result;
                    authHelper.C();
                    loginController.exchangeTokenWithNegotiation(
                            accessKey, buildLoginParams("", new HashMap<String, String>(config.getExtraParams())),
                            finish, callback);
                } else {
                    // Codes 80200 and 80201 count as verified: C is still called, but no failure
                    // report is sent. Other failures call C only when the result is valid, and are
                    // always reported. Every failure then finishes the login with the result code
                    // and description.
                    boolean verified = result.resultCode == 80200 || result.resultCode == 80201;
                    if (verified || result.isValid()) {
                        authHelper.C();
                    }
                    if (!verified) {
                        reportLoginFailure(
                                result.resultCode, result, id);
                    }
                    OneKeyLoginManager.notifyLoginFinished(finish, result.resultCode,
                            result.resultDesc);
                }
                // Reset after every auth callback, whether it succeeded or failed.
                callbackQueue.resetToken();
            }
        }, REQUEST_CODE);
    }

    public static com.cmic.gen.sdk.auth.a_2 createAuthHelper() {
        return com.cmic.gen.sdk.auth.a_2.v(
                SdkCore.getAppContext());
    }

    @Override
    public PreLoginStatus2 getConfig() {
        // Built from the pre-login queue's current state.
        return callbackQueue.buildTokenResult();
    }

    @Override
    public String getOperatorName() {
        return platform;
    }

    @Override
    public void requestPreLogin(final KeyLongCallback callback) {
        // Forwards only the code and message of the pre-login result.
        callbackQueue.getPreLogin(new ResultCallback<CmPreLoginStatus>() {
            @Override
            public void onResult(Result<CmPreLoginStatus> result) {
                callback.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    @Override
    public void login(final Activity activity, final ClientConfig config, final AuthUiConfig uiConfig,
                      final EventCallback callback, final ListResultCallback listener) {
        callbackQueue.getPreLogin(new ResultCallback<CmPreLoginStatus>() {
            @Override
            public void onResult(Result<CmPreLoginStatus> result) {
                // On failure, the login ends with the pre-login code and message and no auth page
                // is opened.
                if (result.isSuccess()) {
                    accessKey = config.getCmApi();
                    startCmccAuth(activity, config.getCuAppId(),
                            config.getCmKey(), uiConfig, listener);
                } else {
                    OneKeyLoginManager.notifyLoginFinished(callback, result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void fetchAccessCode(final ClientConfig config, final KeyLongCallback callback) {
        // All three keys are required. If any is null or empty, the callback gets code 180 with
        // the config-missing message, and no helper or pre-login is started.
        if (TextUtils.isEmpty(config.getCuAppId())
                || TextUtils.isEmpty(config.getCmKey())
                || TextUtils.isEmpty(config.getCmApi())) {
            callback.onResult(180, ResUtils.getString2(
                    ResUtils.getStringId("m4399_login_error_config_miss")));
            return;
        }

        SdkLog.debugLogFormat("****** 0 CmUnion version: %s", "quick_login_android_5.9.7");
        authHelper = createAuthHelper();

        // Pre-login starts here; login and requestPreLogin wait on this same queue.
        callbackQueue.startLogin(serviceName, config, callback);

        loginController.setToken(config.getCuAppId());
    }

    @Override
    public void setToken(String accessCode) {
        // Exchanges a caller-supplied access code, starting from an empty extras map; the shared
        // finish listener receives the outcome.
        loginController.exchangeToken(accessKey, buildLoginParams(accessCode, new HashMap<String, String>()),
                OneKeyLoginManager.getInstance().getLoginFinishListener());
    }

    @Override
    public boolean isPreLoginSupported() {
        return true;
    }
}
