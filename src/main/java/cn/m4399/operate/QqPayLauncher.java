/*
 * Pays through the QQ app. checkPayState tests whether an intent for the QQ scheme resolves in
 * that package. extraParams adds the order price as the subject, and doPay opens the URL from the
 * pay data in that app and reports its status.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;

class QqPayLauncher extends BasePayHandler {
    private static final String QQ_SCHEME = "mqqapi://";

    @Override
    protected Result<Void> checkPayState(String channelType) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(QQ_SCHEME));
        intent.setPackage("com.tencent.mobileqq");
        // If nothing resolves, the result is a failure with code 3 and the not-installed message.
        return AppChecker.canResolveIntent(intent) ? Result.SUCCESS : new Result<>(
                3, false, ResUtils.getStringId("m4399_ope_pay_impl_qq_not_installed")
        );
    }

    @Override
    protected Map<String, String> extraParams() {
        // Every plus sign is stripped from the price value, so "+6" becomes "6".
        String placeholder = getCurrentOrder().createPrice().toValue().replaceAll("\\+", "");
        return new JsonMap<String, String>().putItem("subject", placeholder);
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject jsonPayData, ResultCallback<PayStatus> callback) {
        String url = jsonPayData.optString("url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            SdkCore.Options options = SdkCore.getOptions();
            activity.overridePendingTransition(options.enterAnim, options.exitAnim);
            // Status 2 with the processing message is reported as soon as QQ opens, since the
            // launch itself gives no payment outcome.
            handleStatus(2);
            callback.onResult(
                    buildResult(new Result<>(2, true, ResUtils.getStringId("m4399_ope_pay_status_processing_details")))
            );
        } catch (Exception e) {
            // Any exception from starting the activity, such as ActivityNotFoundException when
            // nothing handles the URL, is reported under pay.third.qq.launch_app, and the caller
            // gets failure code 3.
            reportError(e, intent, "pay.third.qq.launch_app");
            callback.onResult(
                    buildResult(new Result<>(
                            3, false,
                            ResUtils.getStringId("m4399_ope_pay_impl_qq_not_launched")))
            );
        }
    }
}
