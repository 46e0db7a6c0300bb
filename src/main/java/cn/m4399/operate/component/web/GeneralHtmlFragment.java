/*
 * Full-screen HTML page opened from page JS through BasicJsProvider.openHtmlPage. open turns the
 * page's JSON config into builder settings and keeps the requested orientation in a static field
 * that onViewCreated reads on the new instance. onViewCreated sets the orientation, subscribes to
 * user changes, routes the back key through consumeBackPressed and attaches a BasicJsProvider
 * subclass whose dismiss closes the activity. Any user-change notification closes the page, and
 * onFinish removes the subscription.
 */
package cn.m4399.operate.component.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.KeyboardMonitor;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * This fragment is designed to execute operations of JS exposed by {@link
 * BasicJsProvider}.
 */
public class GeneralHtmlFragment extends HtmlFullScreenFragment implements
        Observer {
    /**
     * Released and cleared in onFinish when set.
     */
    private KeyboardMonitor pendingTask;
    /**
     * Stays null until onViewCreated attaches it, which consumeBackPressed checks for.
     */
    private BasicJsProvider jsProvider;
    /**
     * Static so that open can hand the value to the instance the builder creates later. Each open
     * overwrites it, and a config without the key stores an empty string, which keeps the
     * configured orientation.
     */
    private static String orientation;

    public static void open(Activity fragmentHost, JSONObject config) {
        SdkLog.debugLogFormat("[FAB] open general html fragment: %s", config);

        String title = config.optString("title", "");
        String url = config.optString("url");
        // orientation requested by the page
        orientation = config.optString("orientation");
        String navType = config.optString("navigation", "none");
        // Maps navigation: "inside" gives 1, "outside" gives 0, and anything else, including the
        // "none" default, gives 2.
        int navigation = 2;
        if ("inside".equals(navType)) {
            navigation = 1;
        } else if ("outside".equals(navType)) {
            navigation = 0;
        }

        // The progress style is 1 only for "circle"; any other value gives 0.
        int imageResId = 0;
        String progress = config.optString("progress");
        if ("circle".equals(progress)) {
            imageResId = 1;
        }
        HtmlFragment.builder()
                .fragmentClass(GeneralHtmlFragment.class)
                .title(title)
                .url(url)
                .navigation(navigation)
                .progress(imageResId)
                .start(fragmentHost, OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_pay_status_common_fragment");
    }

    /**
     * Returns false when the error container is absent from the layout, so consumeBackPressed
     * closes the page only while the error view is shown.
     */
    protected final boolean isErrorViewVisible() {
        View errorLayout =
                findView(ResUtils.getIdId("m4399_webview_error_view_container"));
        return errorLayout != null && errorLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // use the original setting of orientation
        int defVal = OperateCenter.getInstance().getConfig().getOrientation();

        // but the page may request another one
        if ("landscape".equals(orientation)) {
            // "landscape" selects 0 and "portrait" selects 1. Any other value keeps the configured
            // orientation.
            defVal = 0;
        } else if ("portrait".equals(orientation)) {
            defVal = 1;
        }

        setOrientation(defVal);
        // Observe the provider, see update()
        SdkProvider.getInstance().addUserObserver(this);

        // Handle the back key in the native web view
        View nativeWebView = webView.findViewById(ResUtils.getIdId("m4399_native_webview"));
        // Acts only on ACTION_DOWN of the back key, so the matching key-up returns false. Other
        // keys also pass through.
        nativeWebView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return consumeBackPressed();
                }
            }
            return false;
        });

        super.onViewCreated(view, savedInstanceState);

        // Created after super.onViewCreated, so until this point jsProvider is null and back
        // presses go straight to the superclass handling.
        jsProvider = new BasicJsProvider() {
            @JavascriptInterface
            @Keep
            @Override
            public void dismiss() {
                SdkLog.debugLog("[FAB] #### onBackPressed");

                // Lets page JS close the whole hosting activity instead of the no-op base
                // behaviour.
                finishActivity2();
            }

            @Override
            protected Activity getActivity() {
                return GeneralHtmlFragment.this.getActivity();
            }

            @Override
            protected AlWebView getWebView() {
                return webView;
            }
        };
        // Added only once the provider exists, so its getWebView returns this fragment's webView
        // and handleEvent can call back into the page.
        webView.addJavascriptInterface(jsProvider, BasicJsProvider.exposedName);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Finish the fragment when notified by the observed provider.
        finishActivity2();
    }

    @Override
    public void onError2(String fragmentTag, String param) {
        // super runs first so errorView is in place before the close button's listener is
        // attached.
        super.onError2(fragmentTag, param);
        errorView
                .findViewById(ResUtils.getIdId("m4399_ope_webview_error_view_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity2();
                    }
                });
    }

    @Override
    public void onFinish() {
        super.onFinish();

        // Sends a focus-gained callback to the SDK's tracked activity once this page closes.
        SdkProvider.getInstance().getActivity().onWindowFocusChanged(true);
        if (pendingTask != null) {
            pendingTask.release();
            pendingTask = null;
        }
        // Stop observing the provider
        SdkProvider.getInstance().removeUserObserver(this);
    }

    /**
     * This may be handled by JS.
     */
    @Override
    public boolean consumeBackPressed() {
        SdkLog.debugLog("[FAB] #### onBackPressed");

        // While the error view is showing, back closes the page instead of navigating the web
        // view.
        if (isErrorViewVisible()) {
            finishActivity2();
            return true;
        }

        // The web pages may have no JS interface exposed, then the JS provider
        // will be null at this time.
        if (jsProvider != null) {
            // A JS handler registered for E_BACK_PRESSED consumes the key. Otherwise the
            // superclass back handling decides.
            return jsProvider.handleEvent(BasicJsProvider.E_BACK_PRESSED) || super.consumeBackPressed();
        }
        return super.consumeBackPressed();
    }
}
