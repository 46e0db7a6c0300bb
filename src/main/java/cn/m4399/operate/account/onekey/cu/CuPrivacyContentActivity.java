/*
 * Shows a privacy page in a WebView, with a title and address from the intent or defaults from
 * resources. A progress bar tracks loading, and the page stays hidden from each load's start until
 * it finishes. Back steps through the page history before leaving, and the exit animation comes
 * from the current login implementation's UI config. On destroy the WebView's history, form data
 * and cache are cleared, and cookies are removed.
 */
package cn.m4399.operate.account.onekey.cu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkLog;

public class CuPrivacyContentActivity extends FragmentActivity {
    public final static String KEY_TITLE = "UcPrivacyContentActivity.KEY_TITLE";
    public final static String KEY_ENTRY = "UcPrivacyContentActivity.KEY_ENTRY";

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        TextView title = findViewById(ResUtils.getIdId("ct_account_webview_title"));
        // Without a title extra the layout's own title text stays.
        if (getIntent() != null && getIntent().getStringExtra(KEY_TITLE) != null) {
            title.setText(getIntent().getStringExtra(KEY_TITLE));
        }

        bindClick(ResUtils.getIdId("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final WebView webView = findViewById(ResUtils.getIdId("ct_account_webview"));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                final ProgressBar progressBar = findViewById(ResUtils.getIdId("ct_account_progressbar_gradient"));
                // At 100 the bar shows full for 400 ms before hiding; any lower value shows it
                // again, so a later load brings the bar back.
                if (progress == 100) {
                    progressBar.setProgress(progress);
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                SdkLog.debugLogFormat("++++++> onPageStarted: %s", url);
                // Shown again once loading ends, pairing with the hiding in onPageStarted so
                // part-drawn pages are not seen.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                SdkLog.debugLogFormat("======> onPageStarted: %s", url);
                webView.setVisibility(View.INVISIBLE);
            }

            @Nullable
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                SdkLog.debugLogFormat("------> shouldInterceptRequest: %s", request.getUrl());
                // Only logs the address and defers to the default, so requests are not altered.
                return super.shouldInterceptRequest(view, request);
            }
        });

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM and database storage are on for the page, file access is off, and on
        // Lollipop and later HTTP content is allowed inside HTTPS pages.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Without an entry extra the address comes from a string resource.
        String entry = getIntent() != null && getIntent().getStringExtra(KEY_ENTRY) != null ?
                getIntent().getStringExtra(KEY_ENTRY) :
                getString(ResUtils.getStringId("m4399_login_privacy_protocol_unicom"));
        webView.loadUrl(entry);
    }

    private void bindClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        // There is no null check, so the view must exist in the layout.
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(listener);
    }

    private AuthUiConfig getUiConfig() {
        return ((CuLogin) OneKeyLoginManager.getInstance().getLoginImpl()).getAnimConfig();
    }

    @Override
    public void finish() {
        super.finish();
        // Transitions come from the current login implementation's UI config, read on each call.
        overridePendingTransition(getUiConfig().getFinishEnterAnim(), getUiConfig().getFinishExitAnim());
    }

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(ResUtils.getIdId("ct_account_webview"));
        // Back walks the page history first and leaves the activity only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getUiConfig().getPrivacyWebviewRes());
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebView webView = findViewById(ResUtils.getIdId("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        // true also removes the cache's disk files. The cookie calls act on the app-wide
        // CookieManager, so they clear cookies for every WebView in the app, not just this one.
        webView.clearCache(true);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.removeSessionCookie();
        cm.removeAllCookie();
    }
}
