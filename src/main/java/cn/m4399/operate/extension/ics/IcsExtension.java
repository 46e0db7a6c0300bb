/*
 * Runs one customer-service action chosen by the func value of a key/value map. It copies the map
 * without func and passes the copy to ComplaintHelper for the report dialog. For the feedback page
 * it asks ComplaintHelper for the page and opens it through HtmlFragment. For the customer page it
 * checks the server's customer-service flag first. Every refusal is only logged; the caller gets
 * no result.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;

/**
 * The game's key/value entry to customer service (OperateCenter.runExtension). The key "func"
 * picks the page: "complaint" the report dialog (the other keys go to the report page),
 * "complaintAdd" the feedback page, "customer" the customer-service page. Without "func" the call
 * is refused.
 */
public class IcsExtension {
    private static final SdkLogger LOG = LogHelper.createLogger("Ics");
    public static final String KEY_FUNC = "func";
    public static final String FUNC_CUSTOMER = "customer";

    public static void run(final Activity activity, Map<String, String> args) {
        // A null map counts the same as a missing func.
        String func = args == null ? null : args.get(KEY_FUNC);
        if (TextUtils.isEmpty(func)) {
            LOG.warn("runExtension refused: missing {0}", KEY_FUNC);
            return;
        }
        // The copy leaves the caller's map untouched and keeps func out of the parameters sent to
        // the report dialog.
        Map<String, String> params = new HashMap<>(args);
        params.remove(KEY_FUNC);
        switch (func) {
            case ComplaintHelper.TYPE_COMPLAINT:
                ComplaintHelper.showReportDialog(activity, params);
                break;
            case ComplaintHelper.TYPE_COMPLAINT_ADD:
                ComplaintHelper.requestComplaintPage(activity, ComplaintHelper.TYPE_COMPLAINT_ADD,
                        new ResultCallback<ComplaintHelper.ComplaintInfo>() {
                            @Override
                            public void onResult(Result<ComplaintHelper.ComplaintInfo> reply) {
                                // The page title and url come from the reply, and the url gets
                                // sdk_version with the SDK version appended.
                                HtmlFragment.builder().fragment(FeedbackFragment.class)
                                        .title(reply.getData().title)
                                        .url(UrlUtils.appendParam(reply.getData().url,
                                                "sdk_version=" + SdkProvider.getVersion()))
                                        .start(activity, OperateActivity.class);
                            }
                        });
                break;
            case FUNC_CUSTOMER:
                // The flag is read from the current server info each time, so a disabled service
                // refuses without opening anything.
                if (SdkProvider.getInstance().getServerInfo().customerService.enabled) {
                    new HtmlFullScreenFragment54().openCustomerService(activity,
                            SdkProvider.getInstance().getServerInfo().customerService.url, null);
                } else {
                    LOG.warn("runExtension refused: customer service disabled");
                }
                break;
            default:
                // Unknown func values are logged with the value and otherwise ignored.
                LOG.warn("runExtension refused: unknown {0} {1}", KEY_FUNC, func);
                break;
        }
    }
}
