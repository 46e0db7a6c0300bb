/*
 * Pays an order through the Alipay SDK as one of the BasePayHandler channels. isValidOrder
 * requires non-empty params and order fields, and extraParams adds the configured body text to the
 * request. doPay appends the URL-encoded sign to the params string and runs the blocking
 * PayTask.pay call on a new thread. The raw result string returns through a Handler message, where
 * parseResult turns its resultStatus into a PayStatus Result. Failures with code 3 are sent to
 * ErrorReporter before the caller's callback runs.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.security.EncodeUtils;

class AliPayChannel extends BasePayHandler {
    private static final int MSG_PAY_RESULT = 1;

    @Override
    protected Map<String, String> extraParams() {
        AppConfig config = SdkProvider.getInstance().getServerInfo();
        return new JsonMap<String, String>()
                .putItem("body", config.payInfo.body);
    }

    @Override
    protected boolean isValidOrder(JSONObject order) {
        return new JsonChecker()
                .addNonEmpty("params")
                .addNonEmpty("order")
                .check(order);
    }

    @Override
    protected void doPay(final FragmentActivity activity, final JSONObject order, final ResultCallback<PayStatus> callback) {
        // The loading indicator is dismissed before any work starts, because the rest of doPay
        // hands control to the SDK.
        dismissLoading();

        // The string sent to the SDK is params followed by &sign="<url-encoded
        // sign>"&sign_type="RSA". For example, params a="1" becomes
        // a="1"&sign="..."&sign_type="RSA".
        final String params = order.optString("params") + "&sign=\""
                + EncodeUtils.urlEncode(order.optString("sign")) + "\"&sign_type=\"RSA\"";

        // A Handler built without a Looper binds to the looper of the thread running doPay, so
        // handleMessage and the callback run there rather than on the pay thread.
        final Handler handler = new Handler(
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        if (msg.what == MSG_PAY_RESULT) {
                            Result<PayStatus> result = parseResult((String) msg.obj);
                            // Only code 3, the failure branches of parseResult, is reported;
                            // cancel (1), processing (2) and success (0) go straight to the
                            // callback.
                            if (result.getCode() == 3) {
                                reportInvoke(result.getCode(), params, result.getMessage());
                            }
                            callback.onResult(result);
                        }
                        return false;
                    }
                }
        );

        Runnable pay = new Runnable() {
            @Override
            public void run() {
                PayTask task = new PayTask(activity);
                PayManager.LOG.verbose("AliPay pay will start: {0}", task.getVersion());

                handleStatus(2);

                // PayTask.pay blocks until the user finishes in the SDK, which is why this runs on
                // its own thread; true asks the SDK to show its own loading.
                String result = task.pay(params, true);
                PayManager.LOG.verbose("AliPay({0}) result: {1}", task.getVersion(), result);

                // The message carries the raw result string back to the handler thread, where it
                // is parsed.
                handler.obtainMessage(MSG_PAY_RESULT, result).sendToTarget();
            }
        };

        new Thread(pay).start();
    }

    /**
     * Splits the response on ';', then reads the number between the first '{' and the last '}' of
     * the part starting with resultStatus. For example, "resultStatus={6001};memo={};result={}"
     * yields 6001, which maps to code 1 (cancelled). When no part matches, result stays 0 and
     * falls to the default branch.
     */
    private Result<PayStatus> parseResult(String response) {
        String[] resp = response.split(";");
        int result = 0;
        for (String r : resp) {
            if (r.startsWith("resultStatus")) {
                int start = r.indexOf("{") + 1;
                int end = r.lastIndexOf("}");
                result = Integer.parseInt(r.substring(start, end));
            }
        }

        switch (result) {
            case 4000:
                return buildResult(new Result<>(3, false,
                        ResUtils.getStringId("m4399_ope_pay_status_failed_details_e_data")));
            case 4001:
                return buildResult(new Result<>(3, false,
                        ResUtils.getStringId("m4399_ope_pay_impl_ali_pay_system_abnormal")));
            case 6001:
                return buildResult(new Result<>(1, false,
                        ResUtils.getStringId("m4399_ope_pay_status_cancelled_details")));
            case 6002:
                return buildResult(new Result<>(3, false,
                        ResUtils.getStringId("m4399_ope_pay_impl_ali_pay_network_error")));
            // 9000 is the only status mapped to code 0 with the success flag set.
            case 9000:
                return buildResult(new Result<>(0, true,
                        ResUtils.getStringId("m4399_ope_pay_status_success_details")));
            // Any unlisted status, including the missing-status 0, is treated as still processing:
            // code 2 with the success flag true.
            default:
                return buildResult(new Result<>(2, true,
                        ResUtils.getStringId("m4399_ope_pay_status_processing_details")));
        }
    }

    /**
     * The action becomes pay.third.77.invoke_api, and the report carries the signed params string,
     * the result message and the code.
     */
    private void reportInvoke(int code, final String params, final String message) {
        new ErrorReporter()
                .withAction(String.format("pay.third.%s.invoke_api", "77"))
                .withParams(params)
                .withErrorResponse(message)
                .withStatusCode(code)
                .send();
    }
}
