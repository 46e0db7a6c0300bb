/*
 * Watches page loads and navigations for an AlWebView. Each navigation passes through the sms,
 * tel, mailto and .apk handlers and then the UrlInterceptors. The first handler that claims a URL
 * ends the chain; if none does, WebView's default handling applies. onPageStarted records
 * currentUrl and arms a 30-second TimeoutRunnable on the main looper, and onPageFinished disarms
 * it, so the timeout reports only pages that never finish. Load and HTTP errors are filtered by
 * shouldIgnoreError, then reported to the host resolver and to the AlWebView callback. The timer
 * is never recreated: after an interceptor fires or release runs, no more timeouts are scheduled.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.network.NetworkManager;

import java.util.HashSet;
import java.util.Set;

public class WebViewClientImpl extends WebViewClient {
    /**
     * Window between onPageStarted and the timeout check in TimeoutRunnable.run.
     */
    private static final long TIMEOUT_MS = 30000;
    /**
     * Hosts whose errors are always suppressed by shouldIgnoreError. Each entry is compared for
     * equality with Uri.getHost(), so a subdomain of a listed host does not match.
     */
    private static final Set<String> TRUSTED_HOSTS = new HashSet<>();

    static {
        // Allow net errors on this patterns.
        TRUSTED_HOSTS.add("www.95516.com");
        TRUSTED_HOSTS.add("mcashiermd.95516.com");
        TRUSTED_HOSTS.add("analytics.95516.com");
        TRUSTED_HOSTS.add("cn.unionpay.com");
        TRUSTED_HOSTS.add("tj.stats.example");
    }

    /**
     * Package-private and true by default. While it is true, the four net:: descriptions tested in
     * shouldIgnoreError are ignored whatever the host.
     */
    boolean ignoreNetErrors = true;

    private Context context;
    private AlWebView webView;

    /**
     * Becomes null once an interceptor fires or release runs; every use checks for null first.
     */
    private TimeoutRunnable timeoutTask;
    /**
     * URL from the latest onPageStarted. The timeout fires only if this still equals the URL it
     * was scheduled for.
     */
    private String currentUrl;
    /**
     * Scanned in array order, and the first interceptor whose test matches wins; null entries are
     * skipped.
     */
    private UrlInterceptor[] interceptors;
    // If in intercepting now, `true`, else `false`.
    private boolean intercepting;

    /**
     * The single TimeoutRunnable is created here and is reused for every page.
     */
    protected WebViewClientImpl(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        this.timeoutTask = new TimeoutRunnable();
    }

    /**
     * Picks a localized message. A missing connection takes priority; otherwise the error text is
     * matched case-insensitively as a substring. "net::ERR_INTERNET_DISCONNECTED" gives the
     * no-connection text, "net::ERR_TIMED_OUT" gives the timeout text, and an HTTP reason phrase
     * such as "Not Found" gives the generic text. msg must be non-null.
     */
    private String networkErrorMessage(String msg) {
        if (!AppChecker.isNetworkAvailable()) {
            return ResUtils.getString2(ResUtils.stringId("m4399_network_error_no_connection"));
        }
        if (msg.toUpperCase().contains("INTERNET_DISCONNECTED")) {
            return ResUtils.getString2(ResUtils.stringId("m4399_network_error_no_connection"));
        }
        if (msg.toUpperCase().contains("TIMED_OUT")) {
            return ResUtils.getString2(ResUtils.stringId("m4399_network_error_timeout"));
        }
        return ResUtils.getString2(ResUtils.stringId("m4399_network_error_normal"));
    }

    /**
     * Returns true to suppress an error. Checks run in order: the ignoreNetErrors description
     * list, then the host set, then a favicon.ico suffix. code is only logged. For URLs without a
     * host, getHost() is null and contains(null) is false.
     */
    private boolean shouldIgnoreError(String whichCallback, int code, String url, String msg) {
        String host = Uri.parse(url).getHost();
        boolean isWhiteHost = TRUSTED_HOSTS.contains(host);

        SdkCore.logger.d("{0}: {1}, {2}, {3}", whichCallback, url, msg, code);

        // Exact string matches only. With the flag on, "net::ERR_NAME_NOT_RESOLVED" is ignored for
        // any URL, while "net::ERR_TIMED_OUT" still falls through to the later checks.
        if (ignoreNetErrors &&
                (msg.equals("net::ERR_FAILED") ||
                        msg.equals("net::ERR_NAME_NOT_RESOLVED") ||
                        msg.equals("net::ERR_CONNECTION_ABORTED") ||
                        msg.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
            SdkCore.logger.d("ignore received error: {0}", url);
            return true;
        }

        if (isWhiteHost) {
            SdkCore.logger.d("ignore received error: {0}", url);
            return true;
        }

        if (url.endsWith("favicon.ico")) {
            SdkCore.logger.d("ignore favicon.ico error: {0}", url);
            return true;
        }

        return false;
    }

    // Handle url request for interceptors.
    private boolean handleInterceptors(WebView view, String url) {

        // Check if need intercept.
        if (interceptors != null && interceptors.length > 0 && !intercepting) {
            // On the first match, loading is stopped and the timer is cancelled and dropped for
            // good. The method then returns true whatever intercept returns. If intercept returns
            // true, intercepting stays set and later URLs skip every interceptor until
            // setInterceptors runs again.
            for (UrlInterceptor interceptor : interceptors) {
                if (interceptor != null && interceptor.test(url)) {
                    view.stopLoading();
                    if (timeoutTask != null) {
                        timeoutTask.reset();
                        timeoutTask = null;
                    }
                    intercepting = interceptor.intercept(view, url);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only a ".apk" suffix counts, so ".../a.apk?x=1" is not treated as a download. The
     * AlWebView's own downloader is preferred over a new DownloadTracker.
     */
    private boolean handleApkDownload(WebView view, String url) {
        if (url.endsWith(".apk")) {
            view.stopLoading();
            if (webView.downloader != null) {
                webView.downloader.onDownloadRequest(url);
            } else {
                new DownloadTracker().onDownloadRequest(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Claims any "mailto..." URL that contains a colon, even when no activity can send it; in that
     * case a toast is shown instead.
     */
    private boolean handleMailto(String url) {
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            if (!UiHelper.startActivityFromAppContext(i)) {
                UiHelper.showToastResource(ResUtils.stringId("m4399_webview_unsupported_scheme"));
            }
            return true;
        }

        return false;
    }

    /**
     * Takes the text between the first and second colon as the number: "sms:12345" becomes
     * "smsto:12345". Returns false if no activity starts, which lets the next handler try.
     */
    private boolean handleSms(String url) {
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            String phone = url.split(":")[1];
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("smsto:" + phone));
            return UiHelper.startActivityFromAppContext(i);
        }

        return false;
    }

    /**
     * Opens the dialer with the URL unchanged. A failed start returns false, so the URL continues
     * down the handler chain.
     */
    private boolean handleTel(String url) {
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            return UiHelper.startActivityFromAppContext(i);
        }

        return false;
    }

    /**
     * Cancels pending timeouts and drops every reference. Afterwards the callbacks that read
     * webView must not run.
     */
    void release() {
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.reset();
            timeoutTask = null;
        }
        webView = null;
        context = null;
    }

    /**
     * Also clears intercepting, so a new set of interceptors always starts active.
     */
    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        intercepting = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SdkCore.logger.d("++++++  onPageFinished: {0}", url);
        // Recorded before any other work, including for pages whose error was already reported.
        webView.loadedUrls.add(url);

        // Turns automatic image loading back on, in case it was off while the page loaded.
        if (!view.getSettings().getLoadsImagesAutomatically()){
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        // Stop the timer after load succeeded.
        if (timeoutTask != null) {
            // Disarms the timer by blanking pendingUrl rather than removing the post; run then
            // finds an empty URL and does nothing.
            timeoutTask.pendingUrl = "";
        }

        view.requestFocus();

        // Dropping history once the entry page has loaded keeps back navigation from going before
        // it.
        if (url.equals(webView.entryUrl)) {
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SdkCore.logger.d(">>>>>>  onPageStarted : {0}", url);

        // Set before the interceptors run, so a timeout armed for an earlier page no longer
        // matches.
        currentUrl = url;

        // The URL request should be intercepted first.
        if (handleInterceptors(view, url)) {
            return;
        }

        // Reached only when no interceptor claimed the URL; this replaces any timeout still
        // pending for a previous page.
        if (timeoutTask != null) {
            timeoutTask.schedule(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only API 23 and later handle errors here; the older overload covers earlier releases, so
        // each error is handled once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String failingUrl = request.getUrl().toString();
            String description = error.getDescription().toString();
            int errorCode = error.getErrorCode();

            // The URL request should be intercepted first.
            if (handleInterceptors(view, failingUrl)) {
                return;
            }

            if (shouldIgnoreError("====== onReceivedError", errorCode, failingUrl, description)) {
                return;
            }

            // Report the failed url to the host resolver.
            NetworkManager.getHostResolver().onLoadError(failingUrl, errorCode);

            // With a callback set, the view loads about:blank in place of the failed page before
            // being told of the error. Without one, the error is only reported to the resolver.
            if (webView.callback != null) {
                view.loadUrl("about:blank");
                webView.callback.onError2(failingUrl, networkErrorMessage(description));
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Unlike load errors, interceptors are not consulted here and the page is not replaced;
        // super runs in every case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            int code = errorResponse.getStatusCode();
            String msg = errorResponse.getReasonPhrase();

            if (shouldIgnoreError("===--- onReceivedHttpError", code, url, msg)) {
                return;
            }

            // Report the http error to the host resolver.
            NetworkManager.getHostResolver().onHttpError(url, code);

            if (webView.callback != null) {
                webView.callback.onError2(url, networkErrorMessage(msg));
            }
        }

        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Only logs the error; the decision is left to the default WebViewClient behaviour.
        SdkCore.logger.d("onReceivedSslError: {0}", error);
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        SdkCore.logger.d("******  shouldOverrideUrlLoading: {0}", url);

        // Short-circuits in this order: sms, tel, mailto, .apk, interceptors, then the default.
        // Returning true keeps the WebView from loading the URL itself.
        return handleSms(url) ||
                handleTel(url) ||
                handleMailto(url) ||
                handleApkDownload(view, url) ||
                handleInterceptors(view, url) ||
                super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same chain as the String overload, checked against DeviceInfo.SDK_INT.
        if (DeviceInfo.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            SdkCore.logger.d("++++++  shouldOverrideUrlLoading: {0}", url);

            return handleSms(url) ||
                    handleTel(url) ||
                    handleMailto(url) ||
                    handleApkDownload(view, url) ||
                    handleInterceptors(view, url) ||
                    super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Pre-API-23 counterpart of the request-based overload, with the same steps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The URL request should be intercepted first.
            if (handleInterceptors(view, failingUrl)) {
                return;
            }

            if (shouldIgnoreError("---=== onReceivedError", errorCode, failingUrl, description)) {
                return;
            }

            // Report the failed url to the host resolver.
            NetworkManager.getHostResolver().onLoadError(failingUrl, errorCode);

            if (webView.callback != null) {
                view.loadUrl("about:blank");
                webView.callback.onError2(failingUrl, networkErrorMessage(description));
            }
        }
    }

    /**
     * A single instance is posted to a main-looper Handler that belongs to this runnable alone.
     */
    private class TimeoutRunnable implements Runnable {
        private String pendingUrl;
        private final Handler handler;

        TimeoutRunnable() {
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Removing all callbacks is safe here because this handler carries nothing else.
         */
        void reset() {
            pendingUrl = "";
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Re-arms the outer timeoutTask, which is this instance while the field is non-null. If
         * page A starts at 0 s and page B at 10 s, A's post is removed and the check runs at 40 s
         * for B.
         */
        void schedule(String url) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask.pendingUrl = url;
            handler.postDelayed(timeoutTask, TIMEOUT_MS);
        }

        @Override
        public void run() {
            // Fires only when the page never finished (pendingUrl not blanked) and no later page
            // has started (currentUrl unchanged).
            if (!TextUtils.isEmpty(pendingUrl) && pendingUrl.equals(currentUrl)) {
                if (webView.callback != null) {
                    // onLoadTimeout runs before the error callback, and both run only when a
                    // callback is set.
                    webView.onLoadTimeout();
                    webView.callback.onError2(pendingUrl, ResUtils.getString2(ResUtils.stringId("m4399_network_error_timeout")));
                }
            }
        }
    }
}
