/*
 * Base for pay handlers that hand payment to an external app through a URI scheme. checkPayState
 * requires that app to be installed, and launchWechat opens it and reports the payment as
 * processing.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;

public abstract class WechatPay extends BasePayHandler {
    protected static final String WEIXIN_SCHEME = "weixin://";

    /**
     * Moves the handler to status 2, then sends a successful result with code 2 and the processing
     * message rather than a final pay result.
     */
    protected void notifyProcessing(ResultCallback<PayStatus> cb) {
        handleStatus(2);
        cb.onResult(buildResult(new Result<>(2, true,
                ResUtils.getStringId("m4399_ope_pay_status_processing_details"))));
    }

    @Override
    protected Result<Void> checkPayState(String channel) {
        return AppChecker.isWeChatInstalled() ?
                Result.SUCCESS :
                new Result<>(3, false,
                        ResUtils.getStringId("m4399_ope_pay_impl_wechat_not_installed"));
    }

    protected final void launchWechat(final FragmentActivity activity,
                                      String whichAppScheme,
                                      ResultCallback<PayStatus> cb) {
        // setPackage pins the intent to one app, so the scheme URI opens nowhere else. If
        // startActivity throws, for example when no activity matches, the callback gets code 3 and
        // the error is reported together with the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(whichAppScheme));

            activity.startActivity(intent);
            SdkCore.Options options = SdkCore.getOptions();
            activity.overridePendingTransition(options.enterAnim,
                    options.exitAnim);

            notifyProcessing(cb);
        } catch (Exception exception) {
            cb.onResult(buildResult(new Result<>(3, false,
                    ResUtils.getStringId("m4399_ope_pay_impl_wechat_not_launched"))));
            reportError(exception, intent, "pay.third.wechat.launch_app");
        }
    }
}
