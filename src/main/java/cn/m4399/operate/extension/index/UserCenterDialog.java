/*
 * Hosts the user center web page in a full-screen dialog and pushes native events into it by
 * calling opeApi JavaScript methods. show() wires up the per-show resources: the user observer,
 * close receiver, network monitor, rotation sensor and video-state receiver. dismiss() releases
 * them, so the two methods must stay paired. Through the opeNativeApi bridge, the page reports
 * when its placeholder hides. That flag, together with the entry URL, decides whether the back key
 * goes to the page or cancels the dialog. Inline video in the element thread_video is muted, then
 * played or paused by network type, after fullscreen playback ends or a recover broadcast arrives.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WebViewActivityTracker;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.ComplaintRequester;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.extension.fab.FloatBallPrefs;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.Observable;
import java.util.Observer;

/** Contains a WebView, used to render user center web page. */
public class UserCenterDialog extends WebDialog implements Observer, SensorEventListener {
    /**
     * The game key is appended to the action, so broadcasts built with one game key never match a
     * receiver built with another.
     */
    public static final String RECOVER_VIDEO_ACTION =
            "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"
                    + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Returned by registerCloseReceiver in show and unregistered in dismiss.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * -1 matches no display rotation, so the first sensor event always updates notch visibility.
     */
    private int lastRotation = -1;

    /**
     * Created in initBody. onStart and onStop dereference it, so initBody must run before the
     * dialog starts.
     */
    private WebViewActivityTracker webViewLifecycle;

    private final String userToken;
    /**
     * While false, show and the placeholder callback may send opeApi.onFirstOpenWindow.
     * setReopened lets the caller change this before a later show.
     */
    private boolean reopened;

    /**
     * Read by isAtHomePage. It becomes true once the bridge's hidePlaceholder runs, and returns to
     * false after a load error. volatile keeps writes visible across threads.
     */
    private volatile boolean placeholderHidden;
    /**
     * When true, every show calls opeApi.onChangeScreen on the page.
     */
    private final boolean orientationChanged;

    private SensorManager sensorManager;
    private Sensor rotationSensor;

    private VideoStateReceiver videoStateReceiver;

    public UserCenterDialog(
            @NonNull Activity a,
            String url,
            String userToken,
            boolean reopened,
            boolean orientationChanged) {
        super(
                a,
                url,
                2,
                new BaseDialog.Params()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_uc_dialog"))
                        .setWidth(-1)
                        .setAnimation(
                                ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                        .setTheme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
                        .setCancelable2(true));
        setOwnerActivity(a);
        this.userToken = userToken;
        this.reopened = reopened;
        this.orientationChanged = orientationChanged;
    }

    private void unregisterVideoReceiver(Activity a) {
        // The null check and clearing let dismiss call this even when no receiver was registered.
        if (videoStateReceiver != null) {
            a.getApplication().unregisterReceiver(videoStateReceiver);
            videoStateReceiver = null;
        }
    }

    private void setVideoMuted(boolean muted) {
        // %b writes the boolean as true or false into the script.
        String muteScript =
                String.format(
                        "{document.getElementById('thread_video').muted = %b;}",
                        muted);
        evaluateScript(muteScript);
    }

    private void evaluateScript(@NonNull String script) {
        // API 19 and above use evaluateJavascript. Older versions run the same script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    public void setPlaceholderHidden(boolean placeholderHidden) {
        this.placeholderHidden = placeholderHidden;
    }

    public void setReopened(boolean reopened) {
        this.reopened = reopened;
    }

    public void loadBlankPage() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    public boolean isAtHomePage() {
        if (webView == null) {
            return false;
        }

        // The page counts as home only when the WebView's entry URL equals the configured url
        // after host resolution and the placeholder is hidden. For example, after a load error,
        // placeholderHidden is false, so back cancels the dialog instead of going to the page.
        String bkUrl = NetworkManager.getHostResolver().resolve(url);
        String prevUrl = webView.getEntryUrl();

        SdkCore.logger.debug("******: bkUrl: {0}, prevUrl: {1}", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && placeholderHidden;
    }

    @Override
    public void dismiss() {
        // Each resource wired in show is released here. Fields are cleared after release so the
        // next show can register again.
        SdkProvider.getInstance().removeUserObserver(this);
        if (stateReceiver != null) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), stateReceiver);
            stateReceiver = null;
        }
        super.dismiss();
        // The monitor is static, so this clears whatever listener is currently set, not just the
        // one this dialog registered.
        NetworkChangeMonitor.unregister(getOwnerActivity());

        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
        unregisterVideoReceiver(getOwnerActivity());
    }

    @Override
    public void onError2(String failingUrl, String description) {
        // Replaces the page with the error container and hides the placeholder parent. Resetting
        // placeholderHidden makes isAtHomePage false until the page reports again.
        super.onError2(failingUrl, description);
        final View container = findViewById(ResUtils.getIdId("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        WindowLayoutHelper.sendViceClose(getOwnerActivity());
        WindowLayoutHelper.setPlaceholderParentVisibility(this, View.GONE);
        setPlaceholderHidden(false);
        View v = errorView.findViewById(ResUtils.getIdId("m4399_webview_error_view_container"));

        v.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap does nothing while offline. Otherwise it restores the web views
                        // and reloads the original url with history cleared.
                        if (!AppChecker.isNetworkAvailable()) {
                            return;
                        }
                        WindowLayoutHelper.setPlaceholderParentVisibility(
                                UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);
                        webView.loadUrlAndClearHistory(url);
                    }
                });
    }

    /**
     * Left empty, so the superclass's detach handling is not run.
     */
    @Override
    public void onDetachedFromWindow() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        getWindow().setFlags(0x01000000, 0x01000000);
        WindowLayoutHelper.setImmersiveUi(window);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is always consumed. On the home page the page handles it through
        // opeApi.onBackPressed, and anywhere else the dialog cancels.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAtHomePage()) {
                webView.callJsMethod("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (lastRotation != rotation) {
                lastRotation = rotation;
                WindowLayoutHelper.setNotchVisibility(getWindow(), rotation);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking and WebView resume happen in onStart and are undone in onStop in mirrored
        // order.
        webViewLifecycle.register();
        webViewLifecycle.track(getOwnerActivity());
        webView.resumeWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webViewLifecycle.untrack(getOwnerActivity());
        webViewLifecycle.unregister();
        webView.pauseWebView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // replaceAll treats the uid followed by "-" as a regular expression and removes each
        // match. For example, with uid 42, the text "42-a,42-b" becomes "a,b".
        String status =
                SdkProvider.getInstance()
                        .getSession()
                        .getCouponStatus()
                        .toString()
                        .replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        if (webView != null) {
            webView.callJsMethod("opeApi.couponRenderStatus", status);
        }
        // The popup flag is consumed: the page is notified once and the flag reset. show checks
        // the same flag.
        if (CouponManager.getInstance().isPopupShown()) {
            webView.callJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setPopupShown(false);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initBody() {
        super.initBody();

        // Built after super.initBody, which is where webView becomes available.
        webViewLifecycle = new WebViewActivityTracker(getOwnerActivity().getApplication(), webView);
        webView.makeTransparent();
        webView.addJavascriptInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this, userToken) {
                    @Override
                    @JavascriptInterface
                    public void hidePlaceholder() {
                        super.hidePlaceholder();
                        // Bridge calls arrive off the UI thread, so the follow-up is posted to it.
                        // The flag is set after the check, so the check sees the state from before
                        // this call.
                        UserCenterDialog.this.getOwnerActivity()
                                .runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!UserCenterDialog.this.reopened
                                                        && !UserCenterDialog.this.isAtHomePage()) {
                                                    UserCenterDialog.this.webView.callJsMethod(
                                                            "opeApi.onFirstOpenWindow");
                                                }

                                                UserCenterDialog.this.setPlaceholderHidden(true);
                                            }
                                        });
                    }
                },
                "opeNativeApi");
        // This client handles fullscreen video and the first and complete progress events.
        webView.setWebChromeClient(new VideoWebChromeClient(webView));
        webView.allowMediaAutoplay();
        watchOutsideTouch();
    }

    private void checkRedDotVisible() {
        // A failed request is ignored. When FloatBallPrefs does not treat the returned id as new,
        // the page is told to show its message red dot. A missing id is read as an empty string.
        new ComplaintRequester()
                .requestComplaintInfo(
                        new ResultCallback<JsonResponse>() {
                            @Override
                            public void onResult(Result<JsonResponse> result) {
                                if (!result.isSuccess()) {
                                    return;
                                }
                                JSONObject object = result.getData().getJson();
                                String id = object.optString("id");
                                FloatBallPrefs prefs = new FloatBallPrefs();
                                if (!prefs.isNewMsg(id)) {
                                    webView.callJsMethod("opeApi.onMSGRedDotVisible");
                                }
                            }
                        });
    }

    private void watchOutsideTouch() {
        // Both dimensions are read once, when initBody runs, so they are not updated if the window
        // changes later.
        final int splitLineWidth = WindowLayoutHelper.getWindowDimension(getWindow(), "right");
        final int splitLineHeight = WindowLayoutHelper.getWindowDimension(getWindow(), "height");
        View bg = findViewById(ResUtils.getIdId("m4399_native_webview"));
        bg.setOnTouchListener(
                new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN is checked. In portrait, a touch in the bottom band of
                        // height splitLineHeight counts: with height 2000 and band 800, y > 1200
                        // triggers. In landscape, a touch left of the right band counts: with
                        // width 1000 and band 400, x < 600 triggers.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                // 竖屏（小区域显示在下）
                                if (y > v.getHeight() - splitLineHeight) {
                                    SdkProvider.getInstance().getFloatButton().onOutsideTouched();
                                }
                            } else {
                                // 横屏（小区域显示在右）
                                if (x < v.getWidth() - splitLineWidth) {
                                    SdkProvider.getInstance().getFloatButton().onOutsideTouched();
                                }
                            }
                        }
                        // Returning false lets the touch continue to the WebView.
                        return false;
                    }
                });
    }

    @Override
    public void show() {
        super.show();
        // Each of these page calls is skipped while webView is null.
        if (!reopened) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onShowVisible");
            }
        }
        WindowLayoutHelper.setNeedsRefresh(true);
        if (orientationChanged) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onChangeScreen");
            }
        }
        WindowLayoutHelper.adjustDialogLayout(this);
        SdkProvider.getInstance().addUserObserver(this);

        stateReceiver =
                WindowLayoutHelper.registerCloseReceiver(
                        getOwnerActivity(), this, "userCenter");

        NetworkChangeMonitor.register(
                getOwnerActivity(),
                new NetworkChangeMonitor.NetworkChangeListener() {
                    @Override
                    public void onNetworkChanged(String networkType) {
                        if (webView != null) {
                            webView.callJsMethod("opeApi.networkChange", networkType);
                        }
                    }
                });

        WindowLayoutHelper.setNotchVisibility(getWindow(), WindowLayoutHelper.getRotation2());
        // A first open that already lands on the home page is announced here, because the
        // placeholder callback skips that case.
        if (!reopened && isAtHomePage()) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onFirstOpenWindow");
            }
        }

        // Start to detect rotation if needed.
        if (sensorManager == null) {
            sensorManager =
                    (SensorManager)
                            SdkCore.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The cloud-pay flag is cleared only after the page is told. If webView is null, the flag
        // stays set for a later show.
        if (PayManager.getInstance().isCloudPay()) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onRecharge");
                PayManager.getInstance().setCloudPay(false);
            }
        }
        if (CouponManager.getInstance().isPopupShown()) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onCouponReceive");
                CouponManager.getInstance().setPopupShown(false);
            }
        }
        // Returns early when a video receiver is already registered, so repeated shows do not
        // stack receivers.
        registerVideoReceiver(getOwnerActivity());
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any UserModel notification makes the page refresh user data and sends the vice-close
        // signal.
        if (o instanceof UserModel) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onUserRefresh");
            }
            WindowLayoutHelper.sendViceClose(getOwnerActivity());
        }
    }

    private void pauseVideo() {
        evaluateScript("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        evaluateScript("{document.getElementById('thread_video').play();}");
    }

    private class VideoWebChromeClient extends AlWebView.ProgressChromeClient {
        public VideoWebChromeClient(AlWebView webView) {
            super(webView);
        }

        /**
         * firstProgress makes the placeholder parent visible on the first progress callback only.
         * redDotPending limits the red-dot request to the first time progress exceeds 99, which is
         * 100.
         */
        private boolean firstProgress = true;
        private boolean redDotPending = true;

        @Override
        public void onShowCustomView(@NonNull View view, @NonNull WebChromeClient.CustomViewCallback callback) {
            // When FullscreenVideo reports back, the WebView is told that the custom view is
            // hidden. Meanwhile, the inline video is unmuted and played.
            FullscreenVideo.show5(
                    UserCenterDialog.this.getOwnerActivity(),
                    UserCenterDialog.this.webViewLifecycle,
                    view,
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            callback.onCustomViewHidden();
                        }
                    });
            setMutedScript(false);
            playScript();
        }

        private void setMutedScript(boolean muted) {
            String muteScript =
                    String.format(
                            "{\n"
                                    + "    let videoEle = document.getElementById('thread_video');\n"
                                    + "    videoEle.muted = %b;\n"
                                    + "}\n",
                            muted);
            evaluateScript(muteScript);
        }

        private void pauseScript() {
            String pauseScript =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.pause();\n"
                            + "}";
            evaluateScript(pauseScript);
        }

        private void playScript() {
            String playScript =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.play();\n"
                            + "}";
            evaluateScript(playScript);
        }

        private void evaluateScript(@NonNull String script) {
            if (Build.VERSION.SDK_INT >= 19) {
                UserCenterDialog.this.webView.evaluateJavascript(script, null);
            } else {
                UserCenterDialog.this.webView.loadUrl("javascript:" + script);
            }
        }

        @Override
        public void onHideCustomView() {
            // After fullscreen ends, the video is muted and then paused on a mobile network or
            // played on Wi-Fi. Other network types leave playback as it is. The same steps run
            // once through syncVideoPlayback and once through this client's own scripts.
            FullscreenVideo.dismissVideo();
            UserCenterDialog.this.syncVideoPlayback();

            setMutedScript(true);
            final String networkType = DeviceInfo.getNetworkType();
            if (DeviceInfo.isMobileType(networkType)) {
                pauseScript();
            } else if (DeviceInfo.isWifiType(networkType)) {
                playScript();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress above 99 means the page finished loading, which is when the red-dot check
            // is made.
            if (newProgress > 99 && redDotPending) {
                UserCenterDialog.this.checkRedDotVisible();
                redDotPending = false;
            }
            if (firstProgress) {
                WindowLayoutHelper.setPlaceholderParentVisibility(
                        UserCenterDialog.this, View.VISIBLE);
                firstProgress = false;
            }
        }
    }

    private void syncVideoPlayback() {
        // Always mutes first. It pauses on a mobile network and plays on Wi-Fi. Any other network
        // type leaves playback unchanged.
        setVideoMuted(true);
        final String networkType = DeviceInfo.getNetworkType();
        if (DeviceInfo.isMobileType(networkType)) {
            pauseVideo();
        } else if (DeviceInfo.isWifiType(networkType)) {
            playVideo();
        }
    }

    private void registerVideoReceiver(Activity a) {
        if (videoStateReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECOVER_VIDEO_ACTION);

        videoStateReceiver = new VideoStateReceiver();
        // On API 33 and above, the flagged overload is used. RECEIVER_EXPORTED also accepts the
        // recover action from senders outside this app.
        if (Build.VERSION.SDK_INT >= 33) {
            a.getApplication().registerReceiver(videoStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            a.getApplication().registerReceiver(videoStateReceiver, filter);
        }
    }

    public class VideoStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Other actions are ignored. Only the recover action reapplies mute and network-based
            // playback.
            if (RECOVER_VIDEO_ACTION.equals(action)) {
                syncVideoPlayback();
            }
        }
    }
}
