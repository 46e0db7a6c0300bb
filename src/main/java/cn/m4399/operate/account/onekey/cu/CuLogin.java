/*
 * Runs one-key login through the Unicom SDK in two phases. fetchAccessCode checks the configured
 * keys, initializes the SDK and starts a pre-login that stores the masked number and access code
 * in CuPreLogin. login reuses a still-valid pre-login or runs a new one, then opens
 * CuLoginActivity with that number and code. The result arrives through loginCallback, and
 * PreLoginCallback moves it onto the activity's UI thread, signs the parameters and hands them to
 * the TokenExchanger. It then resets the pre-login and drops the callback. Both setToken and that
 * exchange post to checkUrl, which only login assigns.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.EventCallback;
import cn.m4399.operate.KeyLongCallback;
import cn.m4399.operate.ListResultCallback;
import cn.m4399.operate.OperatorAuthApi;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.account.onekey.main.ApiUrls;
import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.TokenExchanger;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/** One-key login for China Unicom. */
public class CuLogin implements OperatorAuthApi {
    /**
     * Ten seconds, passed by CuPreLogin as the timeout of the SDK token request.
     */
    static final int TIMEOUT_MS = 10 * 1000;

    // Third party SDK service name
    private final String appId;
    // Unicom service for attaching to SSO url
    private final String service;
    // Pre-login result
    final CuPreLogin preLogin;
    // Unicom login channel
    final TokenExchanger channel;
    // Whether the 3rd SDK is initialized
    private boolean inited;
    // Login result callback
    ResultCallback<String> loginCallback;
    // Activity animation info
    AuthUiConfig animConfig;
    // Passport url for token exchange
    String checkUrl;
    // Access token for confirm login
    String accessToken;
    // User newer checking enabled
    boolean isNewUser;

    /**
     * appId is what getOperatorName returns, and service goes into every signed parameter set and
     * its sign.
     */
    public CuLogin(String appId, String service) {
        this.appId = appId;
        this.service = service;

        preLogin = new CuPreLogin();

        // One exchanger per instance; fetchAccessCode later gives it the configured Unicom key as
        // its token.
        channel =
                new TokenExchanger(
                        "unicom",
                        "6.1.3",
                        "unicom");
    }

    /**
     * Writes into the given map and returns that same map. The sign is computed over access token,
     * client id, package name, service and username in that order, so changing any of these
     * entries afterwards breaks the match. The login screen path passes an empty username, while
     * setToken passes its argument as the username and still takes the token from the accessToken
     * field.
     */
    final Map<String, String> putSignedParams(String username, Map<String, String> params) {
        // Access token
        params.put("accessToken", accessToken);
        // Client id
        final String clientId = OneKeyLoginManager.getInstance().getAppId();
        params.put("clientId", clientId);
        // Package name
        final String packageName = AppUtils.getPackageName2();
        params.put("packageName", packageName);
        // SSO service
        params.put("service", service);
        // Only required for check N-user
        params.put("username", username);
        // Sign for SSO url
        params.put(
                "sign",
                ApiUrls.sign(
                        accessToken, clientId, packageName, service, username));

        return params;
    }

    /**
     * Start the host Activity for UC Login.
     *
     * @param activity The waiting Activity
     * @param animConfig The Ui info
     */
    private void startLoginActivity(
            Activity activity, AuthUiConfig animConfig, ListResultCallback callback) {
        // Replacing null with a default config keeps the later animation lookups and
        // getExtraParams in ResultRunnable from reading a null config.
        this.animConfig = animConfig != null ? animConfig : new AuthUiConfig();

        final EventCallback eventCallback =
                OneKeyLoginManager.getInstance().getLoginFinishListener();
        // A new callback is made for each login and captures this activity and the caller's
        // callback; ResultRunnable sets it back to null once the result has been handled.
        loginCallback = new PreLoginCallback(this, activity, eventCallback, callback);

        SdkLog.logError("====== 3.2 Login-Cu start activity...");
        Carrier.logLoginInfo(ResUtils.getStringId("m4399_login_3rd_uc"));

        // The screen gets the masked phone number and the access code; both are empty strings if
        // no pre-login status exists.
        final Intent intent = new Intent(activity, CuLoginActivity.class);
        intent.putExtra(
                "UcLoginActivity.KEY_DESENSITISED_PHONE_NO", preLogin.getFakeMobile());
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLogin.getAccessCode());
        activity.startActivity(intent);
        // The enter and exit animations come from the config chosen above and are applied to the
        // transition into the login screen.
        activity.overridePendingTransition(
                this.animConfig.getStartEnterAnim(), this.animConfig.getStartExitAnim());
    }

    /**
     * Turns the SDK cache flag off and initializes the SDK with the configured Unicom key. It then
     * sets inited, which is the value isPreLoginSupported returns.
     */
    private void initSdk(@NonNull ClientConfig clientConfig) {
        UniAccountHelper instance = UniAccountHelper.getInstance();
        instance.setUseCacheFlag(false);
        instance.init(SdkCore.getAppContext(), clientConfig.getCuKey(), false);
        inited = true;

        SdkLog.logErrorFormat("====== 1.2 Init 3rd service: %s, %s ", getOperatorName(), isPreLoginSupported());
    }

    @Override
    public PreLoginStatus2 getConfig() {
        return preLogin.getLoginResult();
    }

    @Override
    public String getOperatorName() {
        return appId;
    }

    @Override
    public boolean isPreLoginSupported() {
        // True only after initSdk has run on this instance.
        return inited;
    }

    ResultCallback<String> getLoginCallback() {
        return loginCallback;
    }

    AuthUiConfig getAnimConfig() {
        return animConfig;
    }

    /**
     * The SDK is initialized here only if fetchAccessCode has not already done it. If the
     * pre-login fails, the caller's eventCallback gets its code and message and no screen opens.
     */
    @Override
    public void login(final Activity activity, ClientConfig clientConfig, final AuthUiConfig animConfig,
                      final EventCallback eventCallback, final ListResultCallback callback) {
        // Init the 3rd SDK if not yet
        if (!inited) {
            initSdk(clientConfig);
            SdkLog.logErrorFormat("====== 3.1 Login-Cu: 3rd service OK: %s", inited);
        }

        preLogin.ensurePreLogin(
                new ResultCallback<PreLoginStatus>() {
                    @Override
                    public void onResult(@NonNull Result<PreLoginStatus> result) {
                        if (result.isSuccess()) {
                            // checkUrl is assigned only here, just before the screen opens, so
                            // setToken and the exchange in ResultRunnable depend on login having
                            // reached this point.
                            checkUrl = ClientConfig.getUnicomPassportUrl();
                            startLoginActivity(activity, animConfig, callback);
                        } else {
                            OneKeyLoginManager.notifyLoginFinished(eventCallback, result.getCode(), result.getMessage());
                        }
                    }
                });
    }

    @Override
    public void fetchAccessCode(ClientConfig clientConfig, final KeyLongCallback callback) {
        final String cuKey = clientConfig.getCuKey();
        // Both the key and the public key must be non-empty; otherwise the callback gets code 180
        // and the SDK is not initialized.
        if (TextUtils.isEmpty(cuKey) || TextUtils.isEmpty(clientConfig.getCuPublicKey())) {
            callback.onResult(180, ResUtils.getString2(ResUtils.getStringId("m4399_login_error_config_miss")));
            return;
        }

        // Init sdk
        initSdk(clientConfig);

        // Read later by requestPreLogin and by ResultRunnable, which adds confirm_login when it is
        // set.
        isNewUser = clientConfig.hasNewerCheck(appId);

        preLogin.preLoginForUser(cuKey, service, isNewUser, callback);

        // The exchanger uses the same key that was just given to the pre-login.
        channel.setToken(cuKey);
    }

    @Override
    public void requestPreLogin(final KeyLongCallback callback) {
        // Code 80103 is returned until initSdk has run, which happens in fetchAccessCode or login.
        if (!this.isPreLoginSupported()) {
            callback.onResult(80103, ResUtils.getString2(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }

        preLogin.ensurePreLogin(
                new ResultCallback<PreLoginStatus>() {
                    @Override
                    public void onResult(@NonNull Result<PreLoginStatus> result) {
                        // With new-user checking on, a successful pre-login for a phone the
                        // passport marked as new becomes code 6. Every other outcome passes the
                        // pre-login code and message through unchanged.
                        if (result.isSuccess()
                                && isNewUser
                                && preLogin.getLoginResult().isNewPhoneNo()) {
                            callback.onResult(
                                    6L,
                                    ResUtils.getString2(ResUtils.getStringId("m4399_login_error_new_user_disabled")));
                            return;
                        }
                        callback.onResult(result.getCode(), result.getMessage());
                    }
                });
    }

    @Override
    public void setToken(String accessToken) {
        // Builds a fresh signed map in which the argument is the username and the stored
        // accessToken field is the token, then posts it to checkUrl.
        channel.exchangeToken(checkUrl, putSignedParams(accessToken, new HashMap<>()), OneKeyLoginManager.getInstance().getLoginFinishListener());
    }

    /**
     * Keeps an explicit CuLogin reference, which the runnable uses to reach the token, config,
     * exchanger and pre-login.
     */
    class PreLoginCallback implements ResultCallback<String> {

        final CuLogin login;
        final Activity activity;
        final EventCallback eventCallback;
        final ListResultCallback callback;

        PreLoginCallback(CuLogin login, Activity activity, EventCallback eventCallback, ListResultCallback callback) {
            this.login = login;
            this.activity = activity;
            this.eventCallback = eventCallback;
            this.callback = callback;
        }

        @Override
        public void onResult(@NonNull Result<String> result) {
            SdkLog.logErrorFormat("====== 3.3 Login-Cu callback: %s", result.isSuccess());
            SdkLog.debugLogFormat("****** 3.3 Login-Cu callback: %s", result);
            // All handling of the result runs on the activity's UI thread.
            activity.runOnUiThread(new ResultRunnable(this, result));
        }

        class ResultRunnable implements Runnable {
            final PreLoginCallback preLoginCallback;
            final Result<String> result;

            ResultRunnable(PreLoginCallback preLoginCallback, Result<String> result) {
                this.preLoginCallback = preLoginCallback;
                this.result = result;
            }

            @Override
            public void run() {
                if (result.isSuccess()) {
                    // The token must be stored before putSignedParams runs, because that method
                    // reads this field.
                    preLoginCallback.login.accessToken = result.getData();

                    JsonMap params = new JsonMap();

                    // Check phone exists or not
                    if (preLoginCallback.login.isNewUser) {
                        // The confirm_login action is sent only when new-user checking is enabled
                        // for this operator.
                        params.putItem("action", "confirm_login");
                    }

                    // Put user custom params
                    params.putAll(preLoginCallback.login.animConfig.getExtraParams());
                    preLoginCallback.login.channel.exchangeTokenWithNegotiation(
                            preLoginCallback.login.checkUrl, preLoginCallback.login.putSignedParams("", params),
                            preLoginCallback.eventCallback, preLoginCallback.callback);
                } else {
                    OneKeyLoginManager.notifyLoginFinished(preLoginCallback.eventCallback, result.getCode(), result.getMessage());
                }

                // Runs on both outcomes. The fresh status has code 80104 and no expiry, so the
                // next ensurePreLogin requests a new token instead of reusing this one.
                preLoginCallback.login.preLogin.reset();
                preLoginCallback.login.loginCallback = null;
            }
        }
    }
}
