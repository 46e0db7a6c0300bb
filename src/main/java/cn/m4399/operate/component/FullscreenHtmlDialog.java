/*
 * Shows a web page in a full-screen, no-title dialog built on WebDialog. The constructors set
 * theme, layout, width and cancel behaviour on the caller's Params before passing them up.
 * initBody lets the parent build the body and then applies the status-bar inset adjustment.
 * createWebPlugins returns a single URL interceptor.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Show a H5 page or URL.
 */
public class FullscreenHtmlDialog extends WebDialog {

    /**
     * Forwards its string argument in the url position, with animation 0.
     */
    public FullscreenHtmlDialog(@NonNull Activity activity, String title, BaseDialog.Params params) {
        this(activity, title, 0, params);
    }

    public FullscreenHtmlDialog(@NonNull Activity activity, String url, int anim, BaseDialog.Params params) {
        super(activity, url, anim, params
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayout(ResUtils.getLayoutId("m4399_ope_support_fragment_html"))
                .setWidth(-1)
                .setCancelable2(true));

        // Records the activity as the dialog's owner so getOwnerActivity can return it later.
        setOwnerActivity(activity);
    }

    @Override
    protected void initBody() {
        super.initBody();
        // Runs after super.initBody, so the inset helper sees a body that is already set up.
        StatusBarInsetHelper.adjustDialog(this);
    }

    @Override
    protected UrlInterceptor[] createWebPlugins() {
        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // Matches only URLs with the custom scheme; intercept returns false for
                        // them and takes no action itself.
                        return url.startsWith("m4399://");
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        return false;
                    }
                }
        };
    }
}
