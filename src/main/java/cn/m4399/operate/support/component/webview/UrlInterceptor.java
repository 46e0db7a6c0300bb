package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.support.Predicate;

/**
 * Url intercepter for {@link WebViewClientImpl}
 */
public interface UrlInterceptor extends Predicate<String> {

    /**
     * @param url Url to be judged.
     *
     * @return True if this interceptor handles the url.
     */
    boolean test(String url);

    /**
     * May do something when do intercept. Return true to stop intercepting other interceptors.
     *
     * @param view WebView to be intercepted.
     * @param url  Url to be judged.
     *
     * @return True to stop intercepting other interceptors, otherwise false.
     */
    boolean intercept(WebView view, String url);
}
