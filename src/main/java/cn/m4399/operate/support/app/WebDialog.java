/*
 * Dialog that hosts an AlWebView loading one URL, with a navigation bar chosen by navMode and an
 * error page that can retry the load. During onCreate, initViews only applies the width; initBody
 * then builds the bar, installs a WebViewClientImpl that rewires the return and close buttons
 * after each page finishes, and starts the load with this dialog as the error listener. An error
 * swaps the web view for a lazily inflated error view, and retry swaps them back and reloads with
 * cleared history. Subclasses can supply URL interceptors through createWebPlugins and register
 * JavaScript bridges with addJsBridge.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.support.component.webview.WebViewClientImpl;

public class WebDialog extends BaseDialog implements WebErrorListener {
    private NavigationBar navBar;
    /**
     * One of the NavigationBar MODE constants, fixed at construction.
     */
    private final int navMode;
    protected final String url;
    protected AlWebView webView;
    protected View errorView;

    public WebDialog(@NonNull Activity activity, String url, int navType, Params params) {
        super(activity, params);
        this.url = url;
        navMode = navType;
    }

    private NavigationBar createNavBar() {
        if (navMode == NavigationBar.MODE_BACK || navMode == NavigationBar.MODE_CLOSE) {
            // MODE_BACK inflates the outside bar and shows the Params title in it; MODE_CLOSE
            // inflates the inside bar and sets no title there.
            boolean isOutsideNav = navMode != NavigationBar.MODE_CLOSE;
            ((ViewStub) findViewById(isOutsideNav ?
                    ResUtils.getIdId("m4399_webview_stub_outside_nav") :
                    ResUtils.getIdId("m4399_webview_stub_inside_nav"))).inflate();

            NavigationBar bar = new NavigationBar(
                    findViewById(ResUtils.getIdId("m4399_navigation_bar")));
            if (isOutsideNav) {
                if (params.title != null) {
                    bar.setTitle(params.title);
                }
                // If both a literal title and a title resource are set, the resource is applied
                // second and wins.
                if (params.titleRes > 0) {
                    bar.setTitle(params.titleRes);
                }
            }
            return bar;
        }

        // In the other modes the title goes to the dialog's own title view, again with the
        // resource winning, and a bar with no-op return and close handlers is returned.
        if (params.title != null) {
            setTitle(params.title);
        }
        if (params.titleRes > 0) {
            setTitle(params.titleRes);
        }
        return new NavigationBar.NullNavigationBar(getContext());
    }

    /**
     * Points the return button at close, so pressing it dismisses the dialog instead of going back
     * in the page.
     */
    private void showErrorNav() {
        navBar.onReturn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Default error pages for wrapped-webview.
     */
    @Override
    public void onError2(String url, String desc) {
        // The error stub is inflated on the first error only; later errors reuse the same view.
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(
                    ResUtils.getIdId("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        showErrorNav();

        // Tapping the error body reloads the page, while tapping its header opens the system
        // settings screen through the dialog's context.
        errorView.findViewById(ResUtils.getIdId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry();
                    }
                });
        View errorHeader = errorView.findViewById(
                ResUtils.getIdId("m4399_webview_error_view_header"));
        errorHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void initViews() {
        // All content is built in initBody; this step only applies the window width.
        applyWidth();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the native WebView held inside the AlWebView when the dialog leaves the window.
        WebView web = webView.findViewById(ResUtils.getIdId("m4399_native_webview"));
        if (web != null) {
            web.destroy();
        }
    }

    @Override
    protected void initBody() {
        navBar = createNavBar();

        webView = findViewById(ResUtils.getIdId("m4399_webview_parent"));
        webView.setWebViewClient(new WebViewClientImpl(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When webView.canGoBack(url) is true, return goes back in the page and close
                // dismisses; otherwise return dismisses. The superclass handler runs after the
                // buttons are rewired.
                if (webView.canGoBack(url)) {
                    navBar.onReturn(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).onClose(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    });
                } else {
                    showErrorNav();
                }

                super.onPageFinished(view, url);
            }
        });
        // This dialog is passed as the WebErrorListener, whose onError2 shows the error view.
        webView.loadUrlWithCallback(url, this, createWebPlugins());
    }

    /**
     * Returns no interceptors by default; subclasses override it, and the array is read once, when
     * initBody starts the load.
     */
    protected UrlInterceptor[] createWebPlugins() {
        return new UrlInterceptor[0];
    }

    /**
     * Add a js bridge to the webview.
     *
     * @param interfaceObj javascript bridge interface
     * @param interfaceName javascript bridges' namespace
     */
    protected void addJsBridge(Object interfaceObj, String interfaceName) {
        // Looks the web view up itself, so a bridge can be added before initBody assigns the
        // field; the content view must already be set for the lookup to find it.
        webView = findViewById(ResUtils.getIdId("m4399_webview_parent"));

        webView.addJavascriptInterface(interfaceObj, interfaceName);
    }

    protected void close() {
        dismiss();
    }

    /**
     * Depends on onError2 having inflated errorView; reloading with cleared history means the next
     * page starts with no back history.
     */
    protected void retry() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.loadUrlAndClearHistory(url);
    }
}
