/*
 * Sends the login requests that go to the one OAuth endpoint, and checks whether a login page URL
 * answers. login and requestWebLogin each start from the provider's device parameters and add
 * their own fields. They post to the same endpoint and hand the OauthModel result to the caller's
 * callback. verifyUrl sends a HEAD request and reports only success or failure. validateUrls
 * chains two verifyUrl calls, so the backup URL is probed only after the main one fails.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.Map;

/**
 * 登录流程相关的服务接口
 */
class OauthLogin {
    /**
     * Shared by login and requestWebLogin; the two requests differ only in the body parameters
     * they add.
     */
    private static final String oauthUrl = "https://m.gameservice.example/openapiv2/oauth.html";

    /**
     * Passed as the request logger to every request built in this class, so all their traffic
     * lands in the account facade's log.
     */
    private final SdkLogger logger = AccountFacade.LOG;

    /**
     * Builds the body from device params plus the user's state, the stored login type (default
     * "vendor") and an optional cloud extension. The typed result goes to callback unchanged.
     */
    void login(UserModel user, ResultCallback<OauthModel> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", user.state);
        String accountType = EncryptedPrefs.readString("key_login_type", "vendor");
        params.put("source", accountType);
        String cloudExt = EncryptedPrefs.readString("key_cloud_ext", "");
        // cloud_ext is sent only when something non-empty was stored, so the server never sees an
        // empty value for it.
        if (!TextUtils.isEmpty(cloudExt)) params.put("cloud_ext", cloudExt);
        // 需要绑定手机时请求刷新，标记只使用一次
        boolean reverifyPhone = EncryptedPrefs.readBoolean("key_open_bind_phone", false);
        // The flag is cleared before the request is posted, not after it succeeds, so a failed
        // login still will not send refresh again on the next attempt.
        if (reverifyPhone) {
            params.put("refresh", "1");
            EncryptedPrefs.writeBoolean("key_open_bind_phone", false);
        }
        Request.post()
                .setUrl(oauthUrl)
                .setLogging(logger)
                .addBodyParams(params)
                .executeTyped(OauthModel.class, callback);
    }

    /**
     * 验证服务是否可用
     *
     * @param callback 必须
     */
    void verifyUrl(String action, String url, ResultCallback<Void> callback) {
        // On KitKat (API 19) and older no request is made and success is reported at once, so the
        // URL counts as reachable without being probed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // 基础接口访问，不携带统计用户级的参数。
            Request.head().setUrl(url)
                    .setLogging(logger)
                    .executeWithCallback(new ResultCallback<NetworkResponse>() {
                        @Override
                        public void onResult(Result<NetworkResponse> result) {
                            // Only the outcome is passed on; the response body is dropped and
                            // callback receives the shared SUCCESS or FAILURE result.
                            if (result.isSuccess())
                                callback.onResult(Result.SUCCESS);
                            else {
                                // The failure is reported with the action tag, URL, status code
                                // and message before the caller is told, so the report is sent
                                // whatever the caller's callback does.
                                new ErrorReporter().withAction(action)
                                        .withUrl(url)
                                        .withStatusCode(result.getCode())
                                        .withErrorResponse(result.getMessage())
                                        .send();

                                callback.onResult(Result.FAILURE);
                            }
                        }
                    });
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * 获取网页登录要访问的 URL。
     *
     * @param requestRefreshState 是否需要携带 state。
     * @param callback            必须
     */
    void requestWebLogin(final boolean requestRefreshState, ResultCallback<OauthModel> callback) {
        // Sends the history account names and a top_bar flag of 1; state is attached only when
        // requestRefreshState is true.
        SdkProvider provider = SdkProvider.getInstance();
        final Map<String, String> params = provider.getDeviceParams();
        params.put("usernames", AccountHistory.getHistoryAccounts());
        if (requestRefreshState) {
            // When requestRefreshState is true the provider must already hold a user, because
            // user.state is read without a null check.
            final UserModel user = provider.getUser();
            params.put("state", user.state);
        }
        params.put("top_bar", "1");
        Request.post()
                .setUrl(oauthUrl)
                .addBodyParams(params)
                .setLogging(logger)
                .executeTyped(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        // Server errors are not reported here. Other failures are reported with
                        // the whole request parameter map, including usernames and state when
                        // present.
                        if (!result.isSuccess()
                                && !result.isServerError()) {
                            new ErrorReporter()
                                    .withAction("login.web.request_url")
                                    .withStatusCode(result.getCode())
                                    .withErrorResponse(result.getMessage())
                                    .withParams(params)
                                    .send();
                        }

                        // An exception thrown by the caller's callback is logged and swallowed
                        // here, so it never reaches the request layer.
                        try {
                            callback.onResult(result);
                        } catch (Throwable e) {
                            Log.e("OauthLogin", "web login callback failed", e);
                        }
                    }
                });
    }

    /**
     * 使用两个备选 URL 进行可用性验证并返回验证结果。
     *
     * @param callback  可用：Result.SUCCESS 及可用的 URL；都不可用：错误结果。
     */
    void validateUrls(final String mainUrl, final String backupUrl, final ResultCallback<String> callback) {
        // The main URL is tried first; if it answers, callback gets mainUrl and the backup is
        // never probed.
        verifyUrl("login.web.validate_main", mainUrl, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    callback.onResult(new Result<>(Result.SUCCESS, mainUrl));
                    return;
                }

                // Each probe reports its own failure under a separate action, so when both URLs
                // fail two reports are sent before the caller gets an error.
                verifyUrl("login.web.validate_backup", backupUrl, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            callback.onResult(new Result<>(Result.SUCCESS, backupUrl));
                        } else {
                            // Both URLs failed: code 23, not successful, with a string resource id
                            // as the message.
                            callback.onResult(new Result<String>(23, false,
                                    ResUtils.getStringId("m4399_ope_account_url_error")));
                        }
                    }
                });
            }
        });
    }
}
