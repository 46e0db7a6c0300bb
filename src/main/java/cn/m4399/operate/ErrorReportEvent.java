/*
 * Error report builder whose event name is always onekey_report_error; the TYPE_ constants are
 * used as subjects to tell the error kinds apart.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.Result;

public class ErrorReportEvent extends ReportBuilder {
    public static final String TYPE_PRE_LOGIN = "pre_login";
    public static final String TYPE_CHECK_PHONE = "check_phone";
    public static final String TYPE_3RD_LOGIN = "3rd_login";
    public static final String TYPE_CRASH = "crash";
    private static final String TYPE_ONEKEY_REPORT_ERROR = "onekey_report_error";

    /**
     * Nests the result under "result". data is stored through String.valueOf, so null becomes
     * "null". A JSON error is only printed, and this is returned either way for chaining.
     */
    public ErrorReportEvent putResult(Result<?> result) {
        try {
            data.put(
                    "result",
                    new JSONObject()
                            .put("code", result.getCode())
                            .put("success", result.isSuccess())
                            .put("message", result.getMessage())
                            .put("data", String.valueOf(result.getData())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String getEventName() {
        return TYPE_ONEKEY_REPORT_ERROR;
    }
}
