package cn.m4399.operate;

import android.os.Handler;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WechatH5Launcher extends WechatPay {

    public static final String PAY_BASE_URL = "https://pay.4399.com";

    @Override
    protected void doPay(FragmentActivity activity, JSONObject orderInfo,
            final ResultCallback<PayStatus> callback) {
        String wechatUrl = orderInfo.optString("url");
        PayManager.LOG.verbose("*********: load wechat h5 url: {0}", wechatUrl);

        final AlWebView webView = new AlWebView(activity);
        final Handler handler = new Handler(activity.getMainLooper());
        // The timeout path sends result code 3 with the launch-timeout message, closes loading,
        // stops and releases the view, and removes itself.
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Result<Void> result = new Result<>(3, false,
                        ResUtils.getStringId("m4399_ope_pay_impl_wechat_launch_timeout"));
                callback.onResult(buildResult(result));
                dismissLoading();
                webView.stopLoading();
                webView.release();
                handler.removeCallbacks(this);
            }
        };
        // Handle webView timeout
        handler.postDelayed(timeoutRunnable, 80 * 1000);

        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", PAY_BASE_URL);
        webView.loadUrlWithHeadersAndFlag(wechatUrl, headers, false, new WebErrorListener() {
            @Override
            public void onError2(String errorUrl, String errorDescription) {
                // A load error is reported under action pay.third.wechat.request_scheme with code
                // 3, and the caller gets the missing-protocol message.
                handler.removeCallbacks(timeoutRunnable);
                new ErrorReporter().withAction("pay.third.wechat.request_scheme")
                        .withUrl(errorUrl)
                        .withErrorResponse(errorDescription)
                        .withStatusCode(3)
                        .send();
                Result<Void> result = new Result<>(3, false,
                        ResUtils.getStringId("m4399_ope_pay_impl_wechat_error_miss_protocol"));
                callback.onResult(buildResult(result));
                webView.release();
            }
        }, new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                return url.contains("weixin://");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                handler.removeCallbacks(timeoutRunnable);

                // launchWechat receives the scheme URL and the caller's callback, so the final pay
                // result comes from there.
                launchWechat(activity, url, callback);

                dismissLoading();
                webView.release();
                return true;
            }
        });
    }
}
