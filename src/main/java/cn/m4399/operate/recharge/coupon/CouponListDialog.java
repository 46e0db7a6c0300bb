/*
 * Shows the coupon list page in a rotatable web dialog, which can be full screen and can use a
 * translucent theme. Building the body adds a JS bridge named opeNativeApi that carries the coupon
 * code. It also adds a chrome client that shows or hides the loading placeholder as the page
 * loads. Every window focus change sends the current coupon render status to the page, with the
 * user's uid prefix removed.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Web dialog that shows the coupon list.
 */
public class CouponListDialog extends RotatableViceDialog {
    /**
     * Handed to the JS bridge when the body is built.
     */
    private final String couponCode;

    public CouponListDialog(@NonNull Activity activity,
                            String url,
                            boolean fullScreen,
                            String couponCode,
                            boolean translucent) {
        super(activity,
                url,
                2,
                new BaseDialog.Params()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(-1)
                        .setCancelable2(true)
                        .setTheme(translucent ?
                                ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Translucent" +
                                        ".Theme") :
                                ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setAnimation(
                                ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
        );
        this.couponCode = couponCode;
        // Must be set before show(), because RotatableViceDialog lays out the window from this
        // flag.
        setFullScreen(fullScreen);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Removes every occurrence of the current uid followed by '-' from the cache's string
        // form; replaceAll treats that text as a regular expression.
        String cache = SdkProvider.getInstance().getCouponRenderStatus().getCache()
                .toString().replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        // The push to the page is skipped when no web view is set.
        if (webView != null) {
            webView.callJsMethod("opeApi.couponRenderStatus", cache);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initBody() {
        super.initBody();
        // super.initBody runs first, so webView exists before the bridge and chrome client are
        // attached.
        webView.addJsBridge(new UserCenterJsInterface(getOwnerActivity(), webView, this,
                couponCode), "opeNativeApi");
        webView.setWebChromeClient(new PlaceholderChromeClient(this, webView));

        View progress = findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_loading_iv"));
        ProgressAnimator.animate(
                (ImageView) progress,
                ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_c6c6c6")),
                1);
    }

    private static class PlaceholderChromeClient extends AlWebView.ProgressChromeClient {
        private final Dialog dialog;

        public PlaceholderChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Does not call super, so page progress only changes the placeholder's visibility.
            WindowLayoutHelper.setPlaceholderVisibility(dialog, newProgress);
        }
    }
}
