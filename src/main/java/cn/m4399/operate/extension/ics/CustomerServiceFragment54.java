/*
 * Hosts a customer-service web page full screen and keeps its container sized around the soft
 * keyboard and navigation bar. initViews sets the orientation from HtmlFullScreenFragment54's
 * static orientation value and exposes a BasicJsProvider as "basicNativeApi", whose dismiss
 * finishes the activity on the UI thread. It routes the hardware back key and the navigation bar's
 * return button through consumeBackPressed, then starts observing the container. Each layout pass
 * on the container calls adjustHeightForKeyboard until onDestroyView removes the listener.
 * onFinish reports how long the page stayed open, counted from initViews.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.NavigationBarHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.json.JSONObject;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {
    /**
     * Visible frame height at the last adjustment; a layout pass that sees the same height returns
     * early, so the requestLayout at the end does not repeat without a change.
     */
    private int lastContainerHeight;
    private long openTimeMillis;
    private View containerView;
    /**
     * The container's own layout params, changed in place and applied through requestLayout; set
     * in observeContainerLayout, which adjustHeightForKeyboard relies on.
     */
    private FrameLayout.LayoutParams rootParams;
    /**
     * -1 means not measured yet; cachedNavBarOffset fills it in on first use.
     */
    private int navBarHeight = -1;

    private BasicJsProvider jsProvider;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Runs 200 ms later on the main thread. On API 29 and up it sets the inner web view's bottom
     * margin to the bottom system gesture inset, and returns quietly if the inner view or the
     * insets are missing. The cast requires the inner web view's parent to be a RelativeLayout.
     */
    private void adjustWebViewForGestureInset() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WebView webView = CustomerServiceFragment54.this.webView.findViewById(
                            ResUtils.getIdId("m4399_native_webview"));
                    if (webView == null) {
                        return;
                    }
                    WindowInsets windowInsets = CustomerServiceFragment54.this.webView.getRootWindowInsets();
                    if (windowInsets == null) {
                        return;
                    }
                    if (windowInsets.getSystemGestureInsets() != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                        layoutParams.bottomMargin = windowInsets.getSystemGestureInsets().bottom;
                        webView.setLayoutParams(layoutParams);
                    }
                }
            }
        }, 200);
    }

    private int cachedNavBarOffset() {
        if (navBarHeight == -1) {
            navBarHeight = NavigationBarHelper.getNavigationBarOffset(false, getContext());
        }
        return navBarHeight;
    }

    private void adjustHeightForKeyboard() {
        final Rect r = new Rect();
        containerView.getWindowVisibleDisplayFrame(r);
        // The visible height is the window's visible display frame, which shrinks while the
        // keyboard is open.
        final int visibleHeight = r.bottom - r.top;
        if (visibleHeight == lastContainerHeight) {
            return;
        }

        // Example: a 2400 px root and a 1400 px visible frame give a 1000 px keyboard, which is
        // above 600 (a quarter), so the container becomes 1400 px. With a 2300 px frame the 100 px
        // difference counts as closed.
        final int screenHeight = containerView.getRootView().getHeight();
        final int keyboardHeight = screenHeight - visibleHeight;
        if (keyboardHeight > screenHeight / 4) {
            // 键盘高度超过 1/4 屏幕高度时认为开启，否则认为关闭。去掉软键盘高度
            rootParams.height = screenHeight - keyboardHeight;

        } else if (AppChecker.isActivityAlive(getActivity())) { // 键盘关闭
            boolean hasNavBar = getActivity().findViewById(android.R.id.navigationBarBackground) != null;
            // With the keyboard closed, the container takes the full screen height if there is no
            // navigation bar background view, if the requested orientation is landscape, or if it
            // follows the activity behind while config disallows landscape; otherwise it subtracts
            // the navigation bar offset.
            if (!hasNavBar ||
                    getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND &&
                            !OperateCenter.getInstance().getConfig().isLandscapeAllowed())) {
                // 无导航栏或横屏时全屏显示
                rootParams.height = screenHeight;
            } else {
                rootParams.height = screenHeight - cachedNavBarOffset();
            }
        }

        containerView.requestLayout();

        // Stored even when no branch changed the height (the keyboard is closed and the activity
        // is gone), so that height is not handled again.
        lastContainerHeight = visibleHeight;
    }

    /**
     * consumeBackPressed uses this to finish straight from the error page.
     */
    protected final boolean isErrorViewShown() {
        final View errorView = findView(
                ResUtils.getIdId("m4399_webview_error_view_container"));
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    /**
     * Returns without listening when the activity is gone or has no container; containerView and
     * rootParams then stay null and the height is never adjusted. rootParams is set right after
     * the listener is added, on the main thread, before any layout pass can call it.
     */
    public void observeContainerLayout() {
        if (!AppChecker.isActivityAlive(getActivity())) {
            return;
        }
        containerView = getActivity().findViewById(
                ResUtils.getIdId("m4399_ope_fragment_container"));
        if (containerView == null) {
            return;
        }
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        adjustHeightForKeyboard();
                    }
                }
        );
        rootParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
    }

    @Override
    public void onResume() {
        // 重新计算导航栏高度
        navBarHeight = -1;
        // 触发重新布局
        if (containerView != null) {
            containerView.requestLayout();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (containerView != null && layoutListener != null) {
            containerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Nulled even when no container was found, so the listener can never be removed twice.
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // On API 35 and up, the root view is padded at the bottom by the system window inset, and
        // the insets are consumed so that child views do not apply them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int bottomInset = insets.getSystemWindowInsetBottom();
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        openTimeMillis = System.currentTimeMillis();

        String orientation = HtmlFullScreenFragment54.orientation;
        // Any other value leaves the orientation unchanged.
        if ("port".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        jsProvider = new BasicJsProvider() {
            @Override
            @Keep
            @JavascriptInterface
            public void dismiss() {
                // JavascriptInterface methods are called on a background thread, so finishing is
                // posted to the UI thread; once the fragment is detached the call is ignored.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomerServiceFragment54.this.finishActivity2();
                    }
                });
            }

            @Override
            protected Activity getActivity() {
                return CustomerServiceFragment54.this.getActivity();
            }

            @Override
            protected AlWebView getWebView() {
                return CustomerServiceFragment54.this.webView;
            }
        };

        webView.findViewById(ResUtils.getIdId("m4399_native_webview")).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Back goes through consumeBackPressed; key-up and other keys
                // are left to the web view.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    return consumeBackPressed();
                }
                return false;
            }
        });
        webView.addJavascriptInterface(jsProvider, "basicNativeApi");

        View navBarArea = findView(ResUtils.getIdId("m4399_navigation_bar"));
        if (navBarArea != null) {
            NavigationBar navigationBar = new NavigationBar(navBarArea);
            navigationBar.onReturn(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    consumeBackPressed();
                }
            });
        }

        observeContainerLayout();
        // The gesture-inset margin is applied only on this one device model.
        if ("M2101K9C".equals(Build.MODEL)) {
            adjustWebViewForGestureInset();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        try {
            JSONObject extend = new JSONObject();
            // Duration in milliseconds since initViews, sent as a string.
            extend.put("duration", String.valueOf(System.currentTimeMillis() - openTimeMillis));
            EventReporter.reportWithExtend(99, extend.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean consumeBackPressed() {
        SdkLog.debugLog("[FAB] #### onBackPressed");
        // Order matters: an error page closes the activity outright, otherwise the page may take
        // "e_back_pressed", and only when it declines does the parent's back handling run.
        if (isErrorViewShown()) { // 错误界面
            finishActivity2();
            return true;
        }

        if (jsProvider != null) {
            if (jsProvider.handleEvent("e_back_pressed")) {
                return true;
            } else {
                return super.consumeBackPressed();
            }
        }
        return super.consumeBackPressed();
    }

    protected boolean isBackInterceptEnabled() {
        return true;
    }
}
