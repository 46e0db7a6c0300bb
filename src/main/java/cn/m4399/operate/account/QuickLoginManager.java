/*
 * Drives one-key login: it checks a server switch or loads labels, starts the one-key service,
 * launches authorization with a built privacy UI, then exchanges the returned token with the
 * account server. A granted token goes through loginAccount to provider.refreshAccount and then
 * checkAbnormal. When verification is required, a verify dialog runs and fetchInfoByRefresh
 * resubmits with the captcha, which leads back to checkAbnormal. Login failures, cancellation and
 * the final login response are passed to LoginManager.handleLoginResponse. checkThirdLoginSwitch
 * and loadQuickLoginInfo answer through their own callbacks instead.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.EventCallback;
import cn.m4399.operate.KeyLongCallback;
import cn.m4399.operate.ListResultCallback;
import cn.m4399.operate.OneKeyLoginFacade2;
import cn.m4399.operate.OneKeyResult;
import cn.m4399.operate.EventData;
import cn.m4399.operate.PrivacyConfig;
import cn.m4399.operate.QuickLoginLabelsManager;
import cn.m4399.operate.TextSpec;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class QuickLoginManager {
    /**
     * The event id of an expired account, on which quickLogin() disables quick login.
     */
    private static final int CODE_ACCOUNT_EXPIRED = 102;
    /**
     * Code sent to checkThirdLoginSwitch callers when the server answers 200 but the switch is not
     * on.
     */
    private static final int CODE_THIRD_LOGIN = 188;

    private LoginManager getAccountHelper() {
        return LoginManager.getInstance();
    }

    /**
     * 构造授权弹窗界面配置，包括隐私协议文案和两个按钮的布局。
     */
    private AuthUiConfig buildQuickLoginDialog(View.OnClickListener left, View.OnClickListener right) {
        QuickLoginLabelsManager state = OneKeyLoginManager.getInstance().getLoginState();
        JSONArray privacies = state.getPrivacies();
        int privLinkCount = privacies.length();

        StringBuilder privFormat = new StringBuilder(state.getPreProtocol());
        // Slot 0 always holds the operator agreement. Server entry i goes to slot i+1 and is
        // referenced by format index i+2. With two entries, for example, the text gains
        // 《%2$s》、《%3$s》 for slots 1 and 2.
        PrivacyConfig.Privacy[] privLinks = new PrivacyConfig.Privacy[privLinkCount + 1];
        privLinks[0] = new PrivacyConfig.OperatorPrivacy(
                ResUtils.getColorId("m4399_ope_color_666666"));
        if (privLinkCount > 0) {
            // The connective is added only when the server sent at least one privacy entry.
            privFormat.append(ResUtils.getString2(ResUtils.getStringId("m4399_ope_quick_auth_and")));
        }
        for (int i = 0; i < privLinkCount; ++i) {
            JSONObject one = privacies.optJSONObject(i);
            // A null entry adds no placeholder and leaves its slot in privLinks null; later
            // entries keep their own indices.
            if (one == null) {
                continue;
            }

            if (i == 0) {
                privFormat.append("《%").append(i + 2).append("$s》");
            } else {
                privFormat.append("、《%").append(i + 2).append("$s》");
            }
            privLinks[i + 1] = new PrivacyConfig.UrlPrivacy(one.optString("name"),
                    ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_666666")),
                    one.optString("url"));
        }

        return new AuthUiConfig()
                .setCheckedByDefault(state.isAgreementChecked())
                .setPrivacyConfig(new PrivacyConfig(privFormat.toString(), privLinks))
                .setButtons(
                        new AuthUiConfig.ButtonConfig(ResUtils.getIdId("m4399_ope_extra_login_left"),
                                left),
                        new AuthUiConfig.ButtonConfig(ResUtils.getIdId("m4399_ope_extra_login_right"),
                                right)
                );
    }

    /**
     * Reports a failed token exchange, then passes the same failed result to the login manager.
     */
    private void refreshToken(Activity activity, Result<OauthModel> result) {
        new ErrorReporter()
                .withAction("login.auth.refresh_token")
                .withActivity(activity)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .send();

        getAccountHelper().handleLoginResponse(result);
    }

    /**
     * 检查账号是否需要额外的操作
     */
    private void checkAbnormal(final Activity activity, Result<OauthModel> result, final String token, final String accountId) {
        OauthModel model = result.getData();
        // Called only with successful results, so getData() is expected to be non-null here.
        if (model.isVerifyRequired()) {
            new VerifyDialogLauncher().showVerify(activity, model.verifyModel, accountId, new ResultCallback<VerifyResult>() {
                @Override
                public void onResult(Result<VerifyResult> result) {
                    if (result.isSuccess()) {
                        fetchInfoByRefresh(activity, token, accountId, result.getData());
                    } else {
                        // If verification does not succeed, quick login is disabled first and the
                        // failure is then passed on as the login response.
                        getAccountHelper().disableQuickLogin();
                        getAccountHelper().handleLoginResponse(new Result<>(result));
                    }
                }
            });
        } else {
            // 设置登录模式成功。
            EncryptedPrefs.writeString("key_abnormal_check_login_type", "quick");
            // No extra step is needed, so the successful exchange result is the login response.
            getAccountHelper().handleLoginResponse(result);
        }
    }

    /**
     * 提交授权结果给账号服务器
     */
    private void loginAccount(final Activity activity, final String token, final String accountId) {
        SdkProvider provider = SdkProvider.getInstance();
        // Success goes to checkAbnormal, which may start verification; failure goes to
        // refreshToken.
        provider.refreshAccount(token, accountId, "", new ResultCallback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (result.isSuccess()) {
                    checkAbnormal(activity, result, token, accountId);
                } else {
                    refreshToken(activity, result);
                }
            }
        });
    }

    /**
     * 在登录环节存在额外操作之后，再提交授权结果给服务器的时候携带上验证码
     */
    private void fetchInfoByRefresh(final Activity activity,
                                    final String token,
                                    final String accountId,
                                    VerifyResult verifyResult) {
        SdkProvider provider = SdkProvider.getInstance();
        // Starts from the values persisted under accountId and adds the captcha and the refresh
        // token. Unlike the other requests here, no logger is attached.
        JsonMap<String, String> params = provider.getPersistentValue(accountId)
                .putItem("captcha", verifyResult.getCaptcha())
                .putItem("refresh_token", token);


        Request.post()
                .setUrl("https://m.gameservice.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .executeTyped(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (result.isSuccess()) {
                            // If the server asks for verification again, checkAbnormal shows the
                            // dialog again, so verify and resubmit repeat until it stops asking or
                            // verification fails.
                            checkAbnormal(activity, result, token, accountId);
                        } else {
                            refreshToken(activity, result);
                        }
                    }
                });
    }

    /**
     * 初始化一键登录服务。
     */
    private void initQuickLogin(final ResultCallback<Void> callback) {
        // 预取号
        OneKeyLoginFacade2.requestPreLogin(
                new ConfigBuilder()
                        .setDebugEnabled(false)
                        .setContext(SdkCore.getAppContext()),
                new TextSpec().setText(SdkProvider.getInstance().getServerInfo().serverConfig.appKey),
                new KeyLongCallback() {
                    // The pre-login callback only logs and installs a listener; the caller's
                    // callback is driven by that listener's later report, not by this one.
                    @Override
                    public void onResult(long key, String data) {
                        SdkLog.debugLogFormat("QuickLogin init: %s, %s", key, data);
                        // 再关注最新的注册结果。
                        OneKeyLoginFacade2.setListener(new KeyLongCallback() {
                            @Override
                            public void onResult(long key, String data) {
                                // A key of 0 becomes a success with code 0; any other key, such as
                                // 5, becomes a failure whose code is the key cast to int.
                                SdkLog.debugLog("QuickLogin canSupport?:" + key);

                                // 初始化结束以响应状态码做判断。
                                callback.onResult(new Result<>((int) key, key == 0L, data));
                            }
                        });
                    }
                });
    }

    /**
     * 拉起一键登录
     */
    void quickLogin(final Activity activity,
                    final View.OnClickListener btnLeft,
                    final View.OnClickListener btnRight) {
        OneKeyLoginFacade2.loginWithCallback(activity, new EventCallback() {
            @Override
            public void onEvent(long eventId, String eventData, EventData accountInfo) {
                // Event 0 is a granted authorization. The login type is stored as "quick" before
                // the token exchange, so it stays stored even if the exchange fails.
                if (eventId == 0) {
                    EncryptedPrefs.writeString("key_login_type", "quick");
                    loginAccount(activity, accountInfo.getToken(), accountInfo.getAccountId());
                } else {
                    if (eventId == CODE_ACCOUNT_EXPIRED) {
                        // 账号过期时直接将服务端支持关闭
                        getAccountHelper().disableQuickLogin();
                    }
                    // Event 80200 maps to result code 1 and any other nonzero event to 22. An
                    // expired account (102) also disables quick login before the result is passed
                    // on.
                    int resultCode = eventId == 80200 ? 1 : 22;
                    getAccountHelper().handleLoginResponse(new Result<>(resultCode, false, eventData));
                }
            }
        }, new ListResultCallback() {
            @Override
            public void onResult(String title, List<OneKeyResult> accounts) {
                // Cancelling the chooser gives code 18 with the user-cancelled string; picking an
                // account submits it and does not call handleLoginResponse here.
                Dialog dlg = new QuickLoginDialog(activity, title, accounts);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getAccountHelper().handleLoginResponse(new Result<>(18,
                                false, ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
                    }
                });
                dlg.show();
            }
        }, buildQuickLoginDialog(btnLeft, btnRight));
    }

    void checkThirdLoginSwitch(final ResultCallback<Void> callback) {
        // A current user must exist, since its state is read without a null check.
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // 标签的唯一标记，用来鉴别不同的标签
        params.put("key", "sdk_third_login_swith");
        Request.post()
                .setUrl("https://m.gameservice.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // 请求成功并且第三方登录开关打开时才初始化一键登录
                        if (result.isSuccess()
                                && result.getData().getJson().optInt("func_switch") == 1) {
                            // Only a successful reply with func_switch equal to 1 goes on to
                            // initialize the one-key service; its result then reaches callback.
                            initQuickLogin(callback);
                        } else if (result.getCode() == 200) {
                            // 当第三方开关关闭时，此接口返回值转译成第三方相关错误码。
                            callback.onResult(new Result<Void>(CODE_THIRD_LOGIN, false,
                                    result.getMessage()));
                        } else {
                            // Reached for request failures, and for a successful reply with the
                            // switch off whose code is not 200.
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }

    /**
     * Labels are requested first with the given timeout, and the one-key service is started only
     * after they load. The caller gets the init outcome paired with the loaded labels.
     */
    void loadQuickLoginInfo(final ResultCallback<QuickLoginLabelsManager.QuickLoginLabels> callback,
                            int timeoutMs) {
        OneKeyLoginManager.getInstance().getLoginState()
                .requestLabels(new ResultCallback<QuickLoginLabelsManager.QuickLoginLabels>() {
                    @Override
                    public void onResult(final Result<QuickLoginLabelsManager.QuickLoginLabels> result) {
                        if (result.isSuccess()) {
                            initQuickLogin(new ResultCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> initResult) {
                                    callback.onResult(new Result<>(initResult,
                                            result.getData()));
                                }
                            });
                        } else {
                            // A label failure is passed on as is, and the one-key service is not
                            // initialized.
                            callback.onResult(result);
                        }
                    }
                }, timeoutMs);
    }
}
