/*
 * Retries the coupon page when the error view's container is tapped: it shows the web view, hides
 * the provider's error view, and reloads the callback's original URL with cleared history.
 */
package cn.m4399.operate.api;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final WebErrorCallback wec;

    RetryClickListener(WebErrorCallback wec) {
        this.wec = wec;
    }

    @Override
    public void onClick(View view) {
        wec.webView.setVisibility(View.VISIBLE);
        wec.provider.couponErrorView.setVisibility(View.GONE);
        wec.webView.loadUrlAndClearHistory(wec.url);
    }
}
