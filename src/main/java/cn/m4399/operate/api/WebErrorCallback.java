/*
 * Handles coupon page load errors by replacing the web view with an error view. That view is
 * inflated once from a ViewStub in the root view and cached on the provider. The error view's
 * container triggers RetryClickListener and its header triggers SettingsClickListener, both of
 * which read this object's fields.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebErrorListener;

class WebErrorCallback implements WebErrorListener {
    final CloudGameCouponViewProvider provider;
    final View rootView;
    final AlWebView webView;
    final String url;
    final Activity activity;

    WebErrorCallback(
            CloudGameCouponViewProvider provider,
            View rootView,
            AlWebView webView,
            String url,
            Activity activity) {
        this.provider = provider;
        this.rootView = rootView;
        this.webView = webView;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public void onError2(String failingUrl, String description) {
        // A ViewStub can be inflated only once and is removed from the hierarchy afterwards, so
        // later errors reuse the cached view instead of looking up the stub again.
        if (provider.couponErrorView == null) {
            ViewStub errorStub =
                    rootView.findViewById(ResUtils.getIdId("m4399_webview_stub_error_view"));
            provider.couponErrorView = errorStub.inflate();
        }

        provider.couponErrorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // retry
        provider.couponErrorView
                .findViewById(ResUtils.getIdId("m4399_webview_error_view_container"))
                .setOnClickListener(new RetryClickListener(this));

        // settings
        provider.couponErrorView
                .findViewById(ResUtils.getIdId("m4399_webview_error_view_header"))
                .setOnClickListener(new SettingsClickListener(this));
    }
}
