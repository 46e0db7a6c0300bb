/*
 * Runs the carrier SDK's pre-login for one-key login and keeps its parsed result. preLogin calls
 * the auth helper with the app id and key from loginConfig, then stores a CmPreLoginStatus. It
 * reports a timing event for a valid result or an error event otherwise, and then runs the
 * caller's b_2. startLogin sets the config and starts the request; getPreLogin reuses a valid
 * stored result or requests again; resetToken drops the stored result and requests again.
 * buildTokenResult turns whatever is stored into a PreLoginStatus2.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import com.cmic.gen.sdk.auth.b_2;

import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;

class CmccPreLogin {
    private static final int CMCC_REQUEST_CODE = 111;
    /**
     * This must be set before getPreLogin or resetToken runs, since preLogin reads its app id and
     * key; startLogin is where it is set.
     */
    ClientConfig loginConfig;
    CmPreLoginStatus preLoginResult;
    String preLoginKey;

    private void preLogin(b_2 callback) {
        String carrier = Carrier.getSimOperator();
        // Timing starts before the request, so report() covers the round trip. The carrier is read
        // once and used by both the timing event and the error event.
        ReportEvent reportEvent = new ReportEvent()
                .withAction("pre_login")
                .withSdkInfo(
                        "cmcc", "5.9.7",
                        carrier,
                        loginConfig.getCuAppId()
                ).startTiming();
        CmccLoginProvider.createAuthHelper().y(
                loginConfig.getCuAppId(),
                loginConfig.getCmKey(),
                new b_2() {
                    @Override
                    public void a(int i, JSONObject jsonObject) {
                        preLoginResult = CmPreLoginStatus.parse(jsonObject);
                        if (preLoginResult.isValid()) {
                            reportEvent.report();
                        } else {
                            new ErrorReportEvent()
                                    .withAction("pre_login")
                                    .withError("p3rdErr", jsonObject)
                                    .withSdkInfo(
                                            "cmcc", "5.9.7",
                                            carrier,
                                            loginConfig.getCuAppId()
                                    ).report();
                        }
                        // The caller's callback runs after preLoginResult is replaced, so it
                        // always sees the new result, whether valid or not.
                        callback.a(i, jsonObject);
                    }
                }, CMCC_REQUEST_CODE
        );
    }

    private boolean isPreLoginValid() {
        return preLoginResult != null && preLoginResult.isValid();
    }

    /**
     * With a stored result, the code comes from that result and the carrier is the detected
     * carrier's ordinal. With none stored, fixed fallback values are returned.
     */
    PreLoginStatus2 buildTokenResult() {
        if (preLoginResult != null) {
            int carrier = Carrier.detectCarrier().ordinal();
            return new PreLoginStatus2(preLoginResult.resultCode, carrier, 0, "");
        }
        return new PreLoginStatus2(
                80104L,
                3,
                3, ""
        );
    }

    void getPreLogin(ResultCallback<CmPreLoginStatus> callback) {
        // A valid stored result is answered with plain success and no new request is made.
        if (isPreLoginValid()) {
            SdkLog.logError("====== 2.1.0 CmUnion use current preLogin state");
            callback.onResult(new Result<>(Result.SUCCESS));
            return;
        }
        preLogin(new b_2() {
            @Override
            public void a(int i, final JSONObject jsonObject) {
                SdkLog.logErrorFormat(
                        "====== 2.1.1 CmUnion preLogin now: %s", isPreLoginValid()
                );
                SdkLog.debugLogFormat(
                        "****** 2.1.1 CmUnion preLogin now: %s", jsonObject
                );
                // Code, validity and description all come from the result preLogin has just
                // stored.
                callback.onResult(new Result<>(
                        preLoginResult.resultCode, isPreLoginValid(),
                        preLoginResult.desc
                ));
            }
        });
    }

    void startLogin(String key, ClientConfig clientConfig, final KeyLongCallback callback) {
        preLoginKey = key;
        loginConfig = clientConfig;

        preLogin(new b_2() {
            @Override
            public void a(int i, JSONObject jsonObject) {
                SdkLog.logErrorFormat(
                        "====== 1.2 Pre-Login CmUnion SDK: %s", isPreLoginValid()
                );
                SdkLog.debugLogFormat(
                        "****** 1.2 Pre-Login CmUnion SDK: %s", jsonObject
                );
                // The callback gets the stored code and description even when the pre-login is not
                // valid.
                callback.onResult(preLoginResult.resultCode, preLoginResult.desc);
            }
        });
    }

    void resetToken() {
        // The old result is replaced before the new request, so a result from before the reset is
        // not reused by getPreLogin. The outcome of this request is only logged.
        preLoginResult = new CmPreLoginStatus();
        preLogin(new b_2() {
            @Override
            public void a(int i, JSONObject jsonObject) {
                SdkLog.logErrorFormat("====== 5.0 CmUnion reset token: %s", isPreLoginValid());
                SdkLog.debugLogFormat("****** 5.0 CmUnion reset token: %s", jsonObject);
            }
        });
    }
}
