/*
 * Runs the China Telecom one-key pre-login through CtAuth and keeps the last returned status for
 * later calls. Every request path goes through requestPreLogin2. It replaces preLoginState with
 * the parsed response, reports timing on success or an error event on failure, and then calls the
 * given listener. preLogin reuses a still-valid state without a request. preLoginWithInfo first
 * stores the app credentials, with appId going into the reports. resetPreLogin replaces the state
 * before asking again.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkLog;

/** 处理天翼SDK一键登录预取号请求和结果，保持必须的状态。 */
class PreLoginManager {

    private String appId;
    private String appKey;
    private CtPreLoginStatus preLoginState = new CtPreLoginStatus();
    /**
     * Built once and reused for every pre-login request.
     */
    private final CtSetting setting = new CtSetting(5000, 5000, 10000);

    private boolean isPreLoginValid() {
        return preLoginState.isValid();
    }

    /**
     * Combines the current state's code with the ordinal of the detected carrier. The fixed
     * fallback values are returned only when preLoginState is null.
     */
    public PreLoginStatus2 getLoginResult() {
        if (preLoginState != null) {
            return new PreLoginStatus2(preLoginState.code, Carrier.detectCarrier().ordinal(), 2, "");
        }
        return new PreLoginStatus2(80104L, 3, 3, "");
    }

    void requestPreLogin2(final ResultListener listener) {
        String operators = Carrier.getSimOperator();
        // Timing starts before the SDK call, so the reported duration covers the whole request.
        final ReportEvent timing =
                new ReportEvent()
                        .withAction(ErrorReportEvent.TYPE_PRE_LOGIN)
                        .withSdkInfo("tianyi", "4.5.9", operators, appId)
                        .startTiming();

        CtAuth.getInstance().requestPreLogin(setting, new ResultListener() {
            @Override
            public void onResult(String jsonObject) {
                // The state is replaced before the listener runs, so every listener below reads
                // the fresh response through preLoginState.
                preLoginState = CtPreLoginStatus.fromJson(jsonObject);
                if (preLoginState.isValid()) {
                    timing.report();
                } else {
                    // An invalid response sends the raw JSON text as p3rdErr, together with the
                    // SDK, operator and appId info.
                    new ErrorReportEvent()
                            .setSubject(ErrorReportEvent.TYPE_PRE_LOGIN)
                            .put3("p3rdErr", jsonObject)
                            .putThirdPartyInfo(
                                    "tianyi",
                                    "4.5.9",
                                    operators,
                                    appId)
                            .send();
                }
                // Reached for valid and invalid responses alike.
                listener.onResult(jsonObject);
            }
        });
    }

    void preLogin(final ResultCallback<CtPreLoginStatus> callback) {
        // A cached valid state answers at once with a bare SUCCESS result and makes no request.
        if (isPreLoginValid()) {
            SdkLog.logError("====== 2.1.0 Ct SDK use current preLogin state");
            callback.onResult(new Result<CtPreLoginStatus>(Result.SUCCESS));
            return;
        }

        requestPreLogin2(
                new ResultListener() {
                    @Override
                    public void onResult(String msg) {
                        SdkLog.logErrorFormat(
                                "====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                        SdkLog.debugLogFormat("****** 2.1.1 Ct SDK preLogin: %s", msg);
                        // The result code, success flag and message all come from the state that
                        // requestPreLogin2 has just stored.
                        callback.onResult(
                                new Result<CtPreLoginStatus>(
                                        preLoginState.code,
                                        isPreLoginValid(),
                                        preLoginState.getErrorMessage()));
                    }
                });
    }

    void preLoginWithInfo(String appId, String appKey, final KeyLongCallback callback) {
        // Stored before the request, so the reports made inside requestPreLogin2 carry this appId.
        this.appId = appId;
        this.appKey = appKey;

        requestPreLogin2(
                new ResultListener() {
                    @Override
                    public void onResult(String msg) {
                        SdkLog.logErrorFormat(
                                "====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                        SdkLog.debugLogFormat("****** 1.2 Pre-Login Ct SDK: %s", msg);
                        callback.onResult(preLoginState.code, preLoginState.getErrorMessage());
                    }
                });
    }

    /**
     * The state is replaced first. Until the response arrives, isPreLoginValid reflects a freshly
     * constructed status rather than the old one, and no caller is notified of the outcome.
     */
    void resetPreLogin() {
        // 重置预取号状态
        preLoginState = new CtPreLoginStatus();
        requestPreLogin2(
                new ResultListener() {
                    @Override
                    public void onResult(String t) {
                        SdkLog.logErrorFormat(
                                "====== 3.4: reset Ct SDK pre-login status: %s",
                                preLoginState.isValid());
                        SdkLog.debugLogFormat(
                                "====== 3.4: reset Ct SDK pre-login status: %s", preLoginState);
                    }
                });
    }
}
