/*
 * Holds the latest Unicom pre-login status and runs pre-logins for CuLogin. preLogin clears the
 * SDK cache and asks for a token, then parses the reply into status. When the reply is valid and
 * new-user checking is on, it first posts a signed check to the passport to fill in newPhone. Only
 * then is the listener called. preLoginForUser stores the key, service and new-user flag used by
 * later calls. ensurePreLogin reuses status while it is valid. Each step reports a timed event on
 * success or an error event on failure.
 */
package cn.m4399.operate.account.onekey.cu;

import androidx.annotation.NonNull;

import cn.m4399.operate.KeyLongCallback;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.ErrorReportEvent;
import cn.m4399.operate.account.onekey.main.ApiUrls;
import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.Request;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/** Pre-login info for unicom. */
class CuPreLogin {
    /** Latest pre-login status */
    private PreLoginStatus status;

    private String appKey;
    private String service;

    private boolean newUser;

    /**
     * Every path ends by calling the listener once, either here or in checkPhone's reply handler.
     * Callers read the shared status field rather than the passed string.
     */
    private void preLogin(ResultListener listener) {
        final String op = Carrier.getSimOperator();
        final ReportEvent event = new ReportEvent()
                .withAction("pre_login")
                .putThirdPartyInfo("unicom", "6.1.3", op, appKey)
                .startTiming();

        UniAccountHelper instance = UniAccountHelper.getInstance();
        instance.clearCache();
        instance.cuGetToken(
                CuLogin.TIMEOUT_MS,
                new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        // status is replaced before any branch runs, so even a failed reply
                        // overwrites an earlier valid status.
                        status = PreLoginStatus.parse(result);
                        if (status.isValid()) {
                            event.report();
                            // newUser keeps the value from the last preLoginForUser call and is
                            // false if that method has never run.
                            if (newUser) {
                                checkPhone(op, listener);
                            } else {
                                listener.onResult(status.toString());
                            }
                        } else {
                            new ErrorReportEvent()
                                    .withAction("pre_login")
                                    .put("p3rdErr", status.toJson())
                                    .putThirdPartyInfo("unicom",
                                            "6.1.3", op, appKey)
                                    .report();
                            listener.onResult(status.toString());
                        }
                    }
                });
    }

    /**
     * Builds the same signed set as CuLogin.putSignedParams, but with the pre-login access code as
     * the token, an empty username and action set to check.
     */
    private void checkPhone(String op, ResultListener listener) {
        Map<String, String> params = new HashMap<>();
        // Action
        params.put("action", "check");
        // Access code
        params.put("accessToken", status.accessCode);
        // Client id
        String clientId = OneKeyLoginManager.getInstance().getAppId();
        params.put("clientId", clientId);
        // Package name
        String packageName = AppUtils.getPackageName2();
        params.put("packageName", packageName);
        // SSO service
        params.put("service", service);
        // Only required for check N-user
        String username = "";
        params.put("username", username);
        // Sign for SSO url
        params.put(
                "sign",
                ApiUrls.sign(
                        status.accessCode,
                        clientId,
                        packageName,
                        service,
                        username));

        final ReportEvent event = new ReportEvent()
                .putThirdPartyInfo("unicom", "6.1.3", op, appKey)
                .withAction("check_phone")
                .startTiming();

        Request.post()
                .setUrl(ClientConfig.getUnicomPassportUrl())
                .addBodyParams(params)
                .executeTyped(
                        CheckPhoneResponse.class,
                        new ResultCallback<CheckPhoneResponse>() {
                            @Override
                            public void onResult(@NonNull Result<CheckPhoneResponse> result) {
                                if (result.isSuccess()) {
                                    event.report();
                                    CheckPhoneResponse data = result.getData();
                                    // Only the new-phone flag changes on success; the code, access
                                    // code and expiry from the pre-login stay as they were.
                                    status.newPhone = data.newer;
                                } else {
                                    new ErrorReportEvent()
                                            .putResult(result)
                                            .withAction("check_phone")
                                            .putThirdPartyInfo("unicom",
                                                    "6.1.3", op, appKey).report();
                                    // On failure the status is rebuilt from the request result,
                                    // with no access code and a zero expiry, so it is no longer
                                    // valid.
                                    status = new PreLoginStatus(result);
                                }
                                listener.onResult(status.toString());
                            }
                        });
    }

    private boolean isPreLoginValid() {
        return status != null && status.isValid();
    }

    String getAccessCode() {
        // Empty string, not null, before any pre-login has run.
        return status != null ? status.accessCode : "";
    }

    /**
     * A valid status gives an immediate success result without data. Otherwise a fresh pre-login
     * runs, and its code, validity and message become the result.
     */
    void ensurePreLogin(final ResultCallback<PreLoginStatus> callback) {
        if (isPreLoginValid()) {
            SdkLog.logError("====== 2.1.0 CU SDK use current preLogin state");
            callback.onResult(new Result<PreLoginStatus>(Result.SUCCESS));
            return;
        }
        preLogin(
                new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        SdkLog.logErrorFormat("====== 2.1.1 CU SDK preLogin: %s", isPreLoginValid());
                        SdkLog.debugLogFormat("****** 2.1.1 CU SDK preLogin: %s", result);
                        // status is non-null here because preLogin assigns it before calling the
                        // listener.
                        callback.onResult(
                                new Result<>(
                                        status.resultCode, status.isValid(), status.resultMsg));
                    }
                });
    }

    void preLoginForUser(
            final String appKey,
            final String service,
            final boolean newUser,
            final KeyLongCallback callback) {
        this.appKey = appKey;
        this.service = service;
        this.newUser = newUser;

        preLogin(
                new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        SdkLog.logErrorFormat("====== 1.2 Pre-Login CU SDK: %s", isPreLoginValid());
                        SdkLog.debugLogFormat("****** 1.2 Pre-Login CU SDK: %s", result);
                        // newPhone can only be true if checkPhone ran, which needs newUser, so the
                        // flag check here mirrors that path.
                        if (newUser && status.newPhone) {
                            callback.onResult(
                                    6L,
                                    ResUtils.getString2(ResUtils.getStringId("m4399_login_error_new_user_disabled")));
                        } else {
                            callback.onResult(status.resultCode, status.resultMsg);
                        }
                    }
                });
    }

    PreLoginStatus2 getLoginResult() {
        if (status != null) {
            return status.toLoginResult();
        }

        // With no status yet, code 80104 and operator type 3 are reported with an empty number.
        return new PreLoginStatus2(80104L, 3, 3, "");
    }

    String getFakeMobile() {
        return status != null ? status.fakeMobile : "";
    }

    void reset() {
        // Replaces the status rather than nulling it, so getLoginResult and getFakeMobile read the
        // fresh object.
        status = new PreLoginStatus();
    }
}
