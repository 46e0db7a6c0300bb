/*
 * Fetches the title and page URL for a complaint-type page while a loading dialog is shown, and
 * hands the parsed result to the caller. showReportDialog builds on this to open the violation
 * report dialog, with the SDK version appended to the URL. On failure the message is shown as a
 * toast and the caller's callback is never invoked, so callbacks only see successful replies.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * 描述：投诉相关页面的辅助类
 */
public class ComplaintHelper {

    private static final String GAME_URL_API = "https://m.sdkapi.example/openapiv2/game-geturl.html";

    /**
     * Values for the type parameter: CustomerServiceJs sends the first to open the feedback form,
     * and showReportDialog sends the second.
     */
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";
    public static final String TYPE_COMPLAINT = "complaint";

    public static void requestComplaintPage(final Activity fromActivity,
                                            final String reportType,
                                            final ResultCallback<ComplaintInfo> callback) {
        // The dialog is dismissed in the response callback whatever the outcome, so it stays up
        // for the whole request.
        final ProgressDialog progressDialog = new ProgressDialog(fromActivity,
                ResUtils.getStringId("m4399_ope_loading"));
        progressDialog.show();

        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("type", reportType);
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("top_bar", "1");

        Request.post()
                .setUrl(GAME_URL_API)
                .addBodyParams(params)
                .executeTyped(ComplaintInfo.class, new ResultCallback<ComplaintInfo>() {
                    @Override
                    public void onResult(Result<ComplaintInfo> reply) {
                        progressDialog.dismiss();

                        // This is why the callbacks in this package read getData without checking
                        // isSuccess first.
                        if (reply.isSuccess()) {
                            callback.onResult(reply);

                        } else {
                            UiHelper.showToastText(reply.getMessage());
                        }
                    }
                });
    }

    /**
     * 用于举报的弹框
     */
    public static void showReportDialog(final Activity activity,
                                        final Map<String, String> params) {
        requestComplaintPage(activity, TYPE_COMPLAINT, new ResultCallback<ComplaintInfo>() {
            @Override
            public void onResult(Result<ComplaintInfo> reply) {
                ComplaintInfo complaintInfo = reply.getData();

                // The SDK version is appended to the page URL as an extra query parameter before
                // the dialog loads it.
                new ReportViolationDialog(activity, params, complaintInfo.title,
                        UrlUtils.appendParam(complaintInfo.url,
                                "sdk_version=" + SdkProvider.getVersion()))
                        .show();
            }
        });
    }

    /**
     * A reply counts as successful only when its JSON code field is 200; parse falls back to empty
     * strings, so title and url are never null after parsing.
     */
    public static class ComplaintInfo implements ResponseParser {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            return response.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject responseData) {
            title = responseData.optString("title", "");
            url = responseData.optString("url", "");
        }
    }
}
