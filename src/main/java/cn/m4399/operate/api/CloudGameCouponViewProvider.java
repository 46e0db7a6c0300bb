/*
 * Builds the coupon web page view for a host activity. It inflates the layout, exposes a
 * JsInterface as opeNativeApi, and loads the server-configured coupon URL with a WebErrorCallback
 * and no URL interceptors. The page pulls device, SDK, game, box and user data as JSON strings,
 * and pushes back requests such as phone binding, user refresh, download retry, kick-out, delay
 * sync and store opening. The webView and couponErrorView fields are shared: WebErrorCallback and
 * RetryClickListener swap their visibility, and onRechargeResult acts only after createCouponView
 * has set webView.
 */
package cn.m4399.operate.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {
    /**
     * Package-visible so that WebErrorCallback can inflate it on the first load error and
     * RetryClickListener can hide it; it stays null until an error occurs.
     */
    View couponErrorView;
    /**
     * Set by each createCouponView call, so only the most recently created view receives recharge
     * refreshes.
     */
    private AlWebView webView;

    private WebErrorListener createWebCallback(Activity host, View couponView, AlWebView webView, String url) {
        return new WebErrorCallback(this, couponView, webView, url, host);
    }

    @SuppressLint("InflateParams")
    public View createCouponView(Activity host, String ticket, OperateCallback kickOutListener, OperateCallback verifyListener) {
        LayoutInflater inflater = host.getLayoutInflater();
        View couponView = inflater.inflate(ResUtils.getLayoutId("m4399_ope_support_fragment_html"), null);
        webView = couponView.findViewById(ResUtils.getIdId("m4399_webview_parent"));
        webView.addJavascriptInterface(new JsInterface(host, ticket, kickOutListener, verifyListener), "opeNativeApi");
        // The URL is read once here, and the same value is what RetryClickListener reloads later.
        String url = SdkProvider.getInstance().getServerInfo().couponPage.url;
        webView.loadUrlWithCallback(url, this.createWebCallback(host, couponView, webView, url), this.noInterceptors());
        return couponView;
    }

    /**
     * Always asks the page to re-render its coupons. Only when PayManager reports a cloud payment
     * does it also call opeApi.onRecharge and clear the flag, so that JavaScript call fires once
     * per cloud payment.
     */
    public void onRechargeResult() {
        if (webView != null) {
            // Ask the H5 page to render its coupons again.
            webView.loadUrl("javascript:window.couponRenderRefresh();");

            if (PayManager.getInstance().isCloudPay()) {
                webView.callJsMethod("opeApi.onRecharge");
                PayManager.getInstance().setCloudPay(false);
            }
        }
    }

    /**
     * Returns a new empty array, so loadUrlWithCallback is given no URL interceptors.
     */
    private UrlInterceptor[] noInterceptors() {
        return new UrlInterceptor[] {};
    }

    @Keep
    private static class JsInterface {
        private final Activity activity;
        private final String gameBoxToken;
        private final OperateCallback kickOutListener;
        private final OperateCallback verifyListener;

        public JsInterface(Activity activity, String gameBoxToken, OperateCallback kickOutListener, OperateCallback verifyListener) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        @JavascriptInterface
        public String device() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("model")
                    .value(Build.MODEL)
                    .key("version")
                    .value(DeviceInfo.RELEASE)
                    .key("api")
                    .value(Build.VERSION.SDK_INT)
                    .key("network")
                    .value(DeviceInfo.getNetworkType())
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // isPortrait is true only for SCREEN_ORIENTATION_PORTRAIT and
            // SCREEN_ORIENTATION_SENSOR_PORTRAIT; every other requested orientation value gives
            // false.
            int orientation = activity.getRequestedOrientation();

            // screenRecordSupport needs both API 21 or later and a recorded file to be true, and
            // cid is always an empty string.
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("isPortrait")
                    .value(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    .key("forCloud")
                    .value(SdkProvider.getInstance().isFcmEnabled())
                    .key("source")
                    .value(ResUtils.getString(ResUtils.getStringId("m4399_ope_could_game_coupon_general")))
                    .key("device")
                    .value(SdkProvider.getInstance().getDeviceSummary())
                    .key("env")
                    .value(SdkProvider.getInstance().getSmId())
                    .key("versionName")
                    .value(AppUtils.getVersionName2())
                    .key("versionCode")
                    .value(AppUtils.getVersionCode())
                    .key("ua")
                    .value(SdkCore.getOptions().getUserAgent())
                    .key("screenRecordSupport")
                    .value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ScreenRecordHelper.hasRecordedFile())
                    .key("cid")
                    .value("");

            // Window keys are added only on API 23 and later; below that the object has none of
            // them. Each dimension is doubled before pxToDp, so a width of 540 px is converted as
            // 1080. The window's left value is sent as mainWidth, and closeWidth and closeHeight
            // are always 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                int dpr = 2;
                int width = ResUtils.pxToDp(WindowLayoutHelper.getWindowDimension(window, "width") * dpr);
                int height = ResUtils.pxToDp(WindowLayoutHelper.getWindowDimension(window, "height") * dpr);
                int left = ResUtils.pxToDp(WindowLayoutHelper.getWindowDimension(window, "left") * dpr);
                int viceWidth = ResUtils.pxToDp(WindowLayoutHelper.getWindowDimension(window, "viceWidth") * dpr);
                stringer.key("width").value(width).key("height").value(height).key("mainWidth").value(left).key("viceWidth").value(viceWidth).key("closeWidth").value(0)
                        .key("closeHeight").value(0);
            }

            return stringer.endObject().toString();
        }

        @JavascriptInterface
        public void bindPhone(String jsonString) {
            // Shows the verify dialog on the UI thread and hands it verifyListener, which the
            // dialog's confirm button calls.
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        new CouponVerifyDialog(activity, verifyListener).show();
                    }
                });
        }

        @JavascriptInterface
        public String game() throws JSONException {
            PayConfig config = PayManager.getInstance().getAccount();
            AppConfig.ClientInfo clientInfo = SdkProvider.getInstance().getServerInfo().clientInfo;
            AppConfig.ClientInfo boxInfo = SdkProvider.getInstance().getServerInfo().boxInfo;
            OperateConfig c = OperateCenter.getInstance().getConfig();
            return new JSONStringer()
                    .object()
                    .key("union")
                    .value(config == null ? "" : config.gameUnion)
                    .key("key")
                    .value(c.getGameKey())
                    .key("pkgName")
                    .value(SdkCore.getAppContext().getPackageName())
                    .key("clientId")
                    .value(clientInfo.clientId)
                    .key("boxId")
                    .value(boxInfo.gameId)
                    .key("forumId")
                    .value(boxInfo.forumsId)
                    .key("circleId")
                    .value(boxInfo.circleId)
                    .key("orientation")
                    .value(c.getLoginOrientation())
                    .key("team")
                    .value(clientInfo.team)
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public String gameBox() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("installed")
                    .value(AppChecker.isGameCenterInstalled())
                    .key("udid")
                    .value(SdkProvider.getInstance().getDeviceInfo())
                    .key("versionName")
                    .value(AppUtils.getCachedVersionName())
                    .key("versionCode")
                    .value(AppUtils.getCachedVersionCode())
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public String user() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("gameBoxToken")
                    .value(gameBoxToken)
                    .key("accountType")
                    .value("4399")
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public void refreshUser(String jsonString) throws JSONException {
            UserModel newUser = new UserModel();
            newUser.parse(new JSONObject(jsonString));
            SdkProvider.getInstance().updateUser(newUser);
        }

        @JavascriptInterface
        public void performAction(String jsonString) throws JSONException {
            ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
            JSONObject jsonObject = new JSONObject(jsonString);
            config.parse(jsonObject);
            ActionLauncher.retryDownload(activity, config);
        }

        @JavascriptInterface
        public void kickOut(final String jsonString) throws JSONException {
            final JSONObject jsonObject = new JSONObject(jsonString);
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        kickOutListener.onResult(jsonObject.optInt("code"), jsonObject.optString("toast"));
                    }
                });
        }

        @JavascriptInterface
        public String sync(String jsonString) throws JSONException {
            CouponDelayManager s = SdkProvider.getInstance().getSession();
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                s.getDelays().put(SdkProvider.getInstance().getUser().uid + "-" + key, jsonObject.getInt(key));
                s.refresh();
            }

            return s.getDelays().toString().replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        }

        @JavascriptInterface
        public boolean hasGameStore() {
            return OperateCenter.getInstance().hasListener();
        }

        @JavascriptInterface
        public void openGameStore() {
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        OperateCenter.getInstance().getListener().open();
                    }
                });
        }
    }

    /**
     * Verification prompt for the coupon page. Touching outside does not close it. Confirm reports
     * code 0 to verifyListener and then dismisses, while the close icon dismisses without calling
     * the listener.
     */
    private static class CouponVerifyDialog extends BaseDialog {

        private final OperateCallback verifyListener;

        public CouponVerifyDialog(@NonNull Activity activity, OperateCallback verifyListener) {
            super(
                    activity,
                    new Params()
                            .setLayout(ResUtils.getLayoutId("m4399_ope_coupon_verify_dialog"))
                            .setCancelable2(true)
                            .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304")));
            this.setCanceledOnTouchOutside(false);
            this.setOwnerActivity(activity);
            this.verifyListener = verifyListener;
        }

        @Override
        protected void initViews() {}

        @Override
        protected void initBody() {
            View dismissButton = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
            AlignTextView titleView =
                    findViewById(ResUtils.getIdId("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView contentView =
                    findViewById(ResUtils.getIdId("m4399_ope_id_atv_coupon_verify_content"));
            Button confirmButton =
                    findViewById(ResUtils.getIdId("m4399_ope_id_btn_coupon_verify_confirm"));

            titleView.bind(
                    ResUtils.getString(
                            ResUtils.getStringId("m4399_ope_could_game_coupon_verify_title")),
                    ResUtils.getColorId("m4399_ope_color_333333"),
                    4.5f,
                    16);
            contentView.bind(
                    ResUtils.getString(
                            ResUtils.getStringId("m4399_ope_could_game_coupon_verify_content")),
                    ResUtils.getColorId("m4399_ope_color_666666"),
                    2.0f,
                    14);
            confirmButton.setText(ResUtils.getStringId("m4399_ope_could_game_coupon_verify_button"));

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the same content text that the dialog displays.
                    verifyListener.onResult(0, ResUtils.getString(ResUtils.getStringId("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });

            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
