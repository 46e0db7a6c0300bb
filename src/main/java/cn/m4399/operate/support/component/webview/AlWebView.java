/*
 * Wraps a platform WebView inside a RelativeLayout, together with a progress bar and an optional
 * progress indicator inflated from a layout resource. Every load method first passes the URL
 * through the network host resolver. It then stores the resolved URL as entryUrl and, where given,
 * hands the error callback and URL interceptors to the WebViewClientImpl before the load starts.
 * The nested ProgressChromeClient reads entryUrl, callback and progressStyle straight from the
 * outer view to draw progress and to report pages whose title marks an error. Detaching calls
 * release, which drops both clients, and attaching again rebuilds them if webClient was cleared;
 * destroy also destroys the WebView, so the view must not be used after it.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.network.NetworkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlWebView extends RelativeLayout {
    public static final int STYLE_HORIZONTAL = 0;
    public static final int STYLE_ICON = 1;
    public static final String KEY_PROGRESS_STYLE = "HtmlFragment.kEY_PROGRESS_STYLE";
    public static final String ABOUT_BLANK = "about:blank";
    /**
     * Package-private so ProgressChromeClient can read it; release sets it to null, after which
     * error titles are no longer reported.
     */
    WebErrorListener callback;
    /**
     * Resolved URL of the last load started through a load method of this class; canGoBack treats
     * it as the start of history and startLoading loads it again.
     */
    String entryUrl;
    /**
     * Looked up by exact string in isUrlLoaded.
     */
    final Set<String> loadedUrls = new HashSet<>();
    /**
     * Also installed as the WebView's download listener by setDownloader.
     */
    DownloadTracker downloader;
    /**
     * Read by ProgressChromeClient on every progress update, so a change takes effect from the
     * next update.
     */
    private int progressStyle = STYLE_HORIZONTAL;
    private WebView webView;
    private WebViewClientImpl webClient;

    public AlWebView(Context context) {
        super(context);
        // The layout must be inflated before initWebView runs, because that method finds the
        // WebView by id in the inflated views.
        initView(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // Runs last in initWebView, once webView exists; LOAD_NO_CACHE sends every load to the
        // network instead of the HTTP cache.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Images load automatically only on API 19 and above; on older devices automatic image
        // loading is turned off.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        // Appends the SDK's agent string to the WebView's default user agent rather than replacing
        // it.
        this.appendUserAgent(SdkCore.getOptions().getUserAgent());
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_ope_support_webview_layout"),
                this);
        initWebView();
    }

    private void initWebView() {
        webView = findViewById(ResUtils.getIdId("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Handles back only on key down, and only when there is history and the network is
                // available; returning false otherwise lets the key reach the rest of the view
                // hierarchy.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && AppChecker.isNetworkAvailable()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Kept in a field so the load methods can set interceptors and the error flag on it, and
        // so release can release it.
        webClient = new WebViewClientImpl(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new ProgressChromeClient(this));
        initSettings();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * @param url The current url should pass in to tell the WebView the exact
     *            url it displaying.
     */
    public boolean canGoBack(String url) {
        // The url must not be null, since equals is called on it. Returns false on the blank page
        // or on the entry page, so the entry page behaves as the start of history even when the
        // WebView holds earlier entries.
        return !url.equals(ABOUT_BLANK) && !url.equals(entryUrl) && webView.canGoBack();
    }

    public void appendUserAgent(String userAgentString) {
        // Null or empty input changes nothing; otherwise the text is joined to the current agent
        // with a space, e.g. "A" plus "B" gives "A B", and an empty current agent is simply
        // replaced.
        if (!TextUtils.isEmpty(userAgentString)) {
            String oldUserAgent = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(
                    !TextUtils.isEmpty(oldUserAgent) ? oldUserAgent + " " + userAgentString : userAgentString);
        }
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    @NonNull
    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void clearHistoryAndCookies() {
        webView.clearHistory();
        webView.clearFormData();
        // Passing true also removes the cache files on disk. The cookie calls act on the
        // process-wide CookieManager, so they affect every WebView in the app.
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    public void release() {
        // Plain clients replace the custom ones so WebView events no longer reach this view.
        // Setting webClient to null is what makes onAttachedToWindow rebuild the clients, and load
        // methods that set interceptors need it to be non-null again.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (null != webClient) {
            webClient.release();
            webClient = null;
        }
        callback = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void evaluateJavascript(@NonNull String script, @Nullable ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Dynamically invoke the method in web front-end.
     *
     * @param method The method should exist in front-end js code.
     * @param params Append the arguments to the method.
     */
    public void callJsMethod(String method, Object... params) {
        // Builds a javascript: URL such as callJsMethod("show", "it's", null, 3), which gives
        // javascript:window.show('it\'s',undefined,3);. Strings are quoted after their backslashes
        // and single quotes are escaped. Other objects are inserted with their toString, and the
        // method name is inserted unchanged.
        String url;
        StringBuilder callParams = new StringBuilder();
        if (params != null && params.length > 0) {
            for (Object param : params) {
                // Null object of java is 'undefined' in js.
                if (param == null) {
                    param = "undefined";
                } else if (param instanceof String) {
                    // Escape the backslash and the single quote character(')
                    param = "'" + ((String) param).replace("\\", "\\\\").replaceAll("'", "\\\\'") + "'";
                }

                // Puts a comma before every argument except the first.
                if (callParams.length() > 0) {
                    callParams.append(",");
                    callParams.append(param);
                } else {
                    callParams.append(param);
                }
            }
            // Call the js method with arguments
            url = String.format("javascript:window.%s(%s);", method, callParams);
        } else {
            // Call the js method without arguments
            url = String.format("javascript:window.%s();", method);
        }
        SdkCore.logger.verbose("invoke js method: {0}", url);
        // Goes straight to the WebView, so entryUrl and the host resolver are not involved.
        webView.loadUrl(url);
    }

    public void loadUrl(String url) {
        // The resolved form is what gets stored, so callers comparing URLs against entryUrl see
        // the resolved host.
        url = NetworkManager.getHostResolver().resolveUrl(url);
        entryUrl = url;
        webView.loadUrl(url);
    }

    public void loadUrlAndClearHistory(String url) {
        // Unlike the other load methods, this one neither resolves the host nor updates entryUrl.
        webView.loadUrl(url);
        // Clear the history after 1 second.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after the load call, giving the new page time to become the
                // current entry; a load slower than that can leave the previous page in history.
                webView.clearHistory();
            }
        }, 1000);
    }

    public void allowMediaAutoplay() {
        // setMediaPlaybackRequiresUserGesture exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void makeTransparent() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void onLoadTimeout() {
        // Only stops the load; the error callback is not notified here.
        stopLoading();
    }

    /**
     * Loads the entry url again.
     */
    public void startLoading() {
        // Passes through loadUrl, so the URL is resolved again; before any load entryUrl is null.
        loadUrl(entryUrl);
    }

    public void destroy() {
        // Release comes first so no client callbacks run while or after the WebView is destroyed.
        release();
        webView.destroy();
    }

    /**
     * True once a page load of the url has finished.
     */
    public boolean isUrlLoaded(String url) {
        return loadedUrls.contains(url);
    }

    // Other names the callers use for the members above.
    public void addJsBridge(Object object, String name) { addJavascriptInterface(object, name); }
    public void addJsInterface(Object object, String name) { addJavascriptInterface(object, name); }
    /**
     * Same as loadUrlWithCallback.
     */
    public void load(String url, WebErrorListener callback, UrlInterceptor... interceptor) { loadUrlWithCallback(url, callback, interceptor); }
    /**
     * Only makes the WebView background transparent.
     */
    public void prepare() { makeTransparent(); }

    /**
     * Load the html content of the url, with a callback of url and the error title to
     * notify if the web failed.
     *
     * @param url         The url to load.
     * @param callback    The callback to notify when the web failed to load.
     * @param interceptor Intercept the url before loading.
     */
    public void loadUrlWithCallback(String url, WebErrorListener callback, UrlInterceptor... interceptor) {
        // Callback and interceptors are set before the load so the clients see them from the first
        // event; an empty header map is sent.
        this.callback = callback;
        webClient.setInterceptors(interceptor);
        url = NetworkManager.getHostResolver().resolveUrl(url);
        entryUrl = url;
        webView.loadUrl(url, new HashMap<String, String>());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach has released the clients, both are recreated here. Any chrome client set
        // earlier through setWebChromeClient is replaced by a new ProgressChromeClient.
        if (null == webClient) {
            webClient = new WebViewClientImpl(getContext(), this);
            webView.setWebViewClient(webClient);
            webView.setWebChromeClient(new ProgressChromeClient(this));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releasing on detach pairs with the rebuild in onAttachedToWindow.
        this.release();
    }

    public void loadUrlWithHeaders(String url, Map<String, String> headers, WebErrorListener callback,
                                   UrlInterceptor... interceptor) {
        url = NetworkManager.getHostResolver().resolveUrl(url);
        entryUrl = url;
        this.callback = callback;
        webClient.setInterceptors(interceptor);
        // The headers are sent only with this first request; the comparison in canGoBack uses the
        // resolved URL stored above.
        webView.loadUrl(url, headers);
    }

    public void loadUrlWithHeadersAndFlag(String url, Map<String, String> headers, boolean ignoreNetErrors, WebErrorListener callback, UrlInterceptor... interceptor) {
        url = NetworkManager.getHostResolver().resolveUrl(url);
        entryUrl = url;
        this.callback = callback;
        webClient.setInterceptors(interceptor);
        // The flag stays on the client for later loads until another call changes it.
        webClient.ignoreNetErrors = ignoreNetErrors;
        webView.loadUrl(url, headers);
    }

    public void pauseWebView() {
        webView.onPause();
    }

    public void resumeWebView() {
        webView.onResume();
    }

    public void setDownloader(DownloadTracker downloader) {
        // The DownloadTracker serves directly as the WebView's download listener.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setProgressStyle(int style) {
        progressStyle = style;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setWebViewClient(WebViewClientImpl client) {
        // Stored so that release and the load methods act on this client, not the one created in
        // initWebView.
        webClient = client;
        webView.setWebViewClient(client);
    }

    /**
     * Draws load progress in the style chosen on the outer view and turns error page titles into
     * callback errors.
     */
    public static class ProgressChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public ProgressChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        private String[] loadErrorTitles() {
            // Save the titles in memory to save CPU cycles.
            if (null == mErrorTitle) {
                // Loaded from resources once per client and kept for later titles.
                mErrorTitle = ResUtils.getResources().getStringArray(ResUtils.getArrayId("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Looked up by id on every progress update.
            SmoothProgressBar smoothBar = mAlWebView.findViewById(ResUtils.getIdId("m4399_smooth_progress_bar"));
            if (mAlWebView.progressStyle == STYLE_ICON) {
                smoothBar.setVisibility(GONE);
                ImageView indicator = mAlWebView.findViewById(ResUtils.getIdId("m4399_id_iv_cpb"));
                if (null != indicator) {
                    // Icon style shows the animated indicator once, when progress is below 100 and
                    // the indicator is hidden; at 100 it is hidden and removed. For example, 10
                    // shows it, 60 leaves it as it is, and 100 hides it.
                    if (progress < 100 && indicator.getVisibility() == View.GONE) {
                        indicator.setVisibility(View.VISIBLE);
                        ProgressAnimator.showIndicator(indicator,
                                ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")),
                                0);
                    } else if (progress == 100) {
                        ProgressAnimator.hideIndicator(indicator);
                        webView.removeView(indicator);
                    }
                }
            } else {
                // Horizontal style passes the progress to the bar with animation on.
                smoothBar.changeProgress(progress, true);
            }
            super.onProgressChanged(webView, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            SdkCore.logger.verbose("onReceivedTitle: {0}, {1}", title, mAlWebView.entryUrl);
            WebErrorListener callback = mAlWebView.callback;
            // If the title contains any configured error title, the page is replaced with
            // about:blank and the callback gets the entry URL and the full title; the break makes
            // sure it is notified at most once per title.
            if (callback != null && title != null) {
                for (String errorTitle : this.loadErrorTitles()) {
                    if (title.contains(errorTitle)) {
                        view.loadUrl(ABOUT_BLANK);
                        callback.onError2(mAlWebView.entryUrl, title);
                        break;
                    }
                }
            }
        }
    }
}
