/*
 * Exchanges an operator token for account credentials by posting to a given URL and parsing the
 * reply as LoginResponse. Both exchange methods build a timed report with the current token before
 * posting. On a reply code of 100 they send that report and give the listener code 0 with an
 * EventData copy of the user. Other replies finish the login through the manager and send an error
 * report, except in the negotiation method. There, a real negotiation receives the phone and
 * account list instead. setToken must be called before an exchange for the token to appear in the
 * reports.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.EventCallback;
import cn.m4399.operate.ErrorReportEvent;
import cn.m4399.operate.EventData;
import cn.m4399.operate.ListResultCallback;
import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

public class TokenExchanger {
    private final String appId;
    private final String appKey;
    private final String carrier;
    private static final String LOGIN_PATH = "login";
    private static final String MULTI_LOGIN_PATH = "multi_login";

    /**
     * The timed report reads this token when an exchange starts, and the error report reads it
     * when the exchange fails.
     */
    private String token;

    public TokenExchanger(String appId, String appKey, String carrier) {
        this.appId = appId;
        this.appKey = appKey;
        this.carrier = carrier;
    }

    private ReportEvent buildRequest() {
        return new ReportEvent()
                .withParams(appId, appKey, Carrier.getSimOperator(), token)
                .withAction(LOGIN_PATH)
                .startTiming();
    }

    private void finishWithReport(EventCallback listener,
                                  Result<LoginResponse> result, String action) {
        // The login is finished, clearing the manager's stored listener, before the error event is
        // sent with the given action as its type.
        OneKeyLoginManager.notifyLoginFinished(listener, result.getCode(), result.getMessage());
        // report error
        new ErrorReportEvent()
                .putResult(result)
                .setType(action)
                .withParams(appId, appKey, carrier, token)
                .send();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void exchangeToken(String url, Map<String, String> params,
                              final EventCallback listener) {
        final ReportEvent report = buildRequest();

        Request.post().setUrl(url)
                .addBodyParams(params)
                .executeTyped(LoginResponse.class,
                        new ResultCallback<LoginResponse>() {
                            @Override
                            public void onResult(Result<LoginResponse> result) {
                                SdkLog.debugLogFormat("****** 4.1 Login-Exchange token: %s", result);
                                SdkLog.logErrorFormat("====== 4.1 Login-Exchange token: %s", result.isSuccess());
                                // success: notify result to listener, report result.
                                if (result.isSuccess()) {
                                    LoginResponse user = result.getData();
                                    // A successful result with any other code is the multi-account
                                    // reply. This method does not negotiate, so it ends the login
                                    // with that code.
                                    if (result.getCode() == 100) {
                                        report.report();
                                        listener.onEvent(0L, result.getMessage(),
                                                EventData.copyOf(user));
                                    } else {
                                        finishWithReport(listener, result, MULTI_LOGIN_PATH);
                                    }
                                } else {
                                    finishWithReport(listener, result, MULTI_LOGIN_PATH);
                                }
                            }
                        });
    }

    public void exchangeTokenWithNegotiation(String url, Map<String, String> params,
                                             final EventCallback listener,
                                             final ListResultCallback negotiation) {
        final ReportEvent report = buildRequest();

        Request.post().setUrl(url)
                .addBodyParams(params)
                .executeTyped(LoginResponse.class,
                        new ResultCallback<LoginResponse>() {
                            @Override
                            public void onResult(Result<LoginResponse> result) {
                                SdkLog.debugLogFormat("****** 4.0 Login-Exchange token: %s", result);
                                SdkLog.logErrorFormat("====== 4.0 Login-Exchange token: %s", result.isSuccess());
                                // success: notify result to listener, report result.
                                if (result.isSuccess()) {
                                    LoginResponse user = result.getData();
                                    if (result.getCode() == 100) {
                                        report.report();
                                        listener.onEvent(0L, result.getMessage(),
                                                EventData.copyOf(user));
                                    } else {

                                        // The no-op negotiation is detected by type, so callers of
                                        // login get a finished login with the result code rather
                                        // than no callback. With a real negotiation, the login
                                        // stays open and the listener is not notified here.
                                        if (negotiation instanceof NoopNegotiation) {
                                            finishWithReport(listener, result, LOGIN_PATH);
                                        } else {
                                            negotiation.onResult(user.phone, user.accounts);
                                        }
                                    }
                                } else {
                                    finishWithReport(listener, result, LOGIN_PATH);
                                }
                            }
                        });
    }
}
