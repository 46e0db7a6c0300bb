/*
 * Shows the coupon selection page from the account's couponSelectUrl in a full-screen rotatable
 * web dialog, with a title bar for refresh and return. The page answers through a JS bridge named
 * opeNativeApi. A selection replaces PayManager's item list with the usable coupons, passes the
 * chosen coupon id to selectListener and dismisses the dialog. Obtaining a coupon opens a
 * CouponListDialog; dismissing it refreshes this page and notifies refreshListener. The bridge
 * also returns SDK and user data to the page and forwards events, domain lookups and actions.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Web dialog for choosing a {@link Coupon}; the page reports the selection through
 * {@code opeNativeApi}.
 */
public class CouponSelectorDialog extends RotatableViceDialog {
    private final String selectedCouponId;
    /**
     * When false, the page is told that no coupon is preselected, even if selectedCouponId is set.
     */
    private final boolean selectChanged;
    private final ResultCallback<String> selectListener;
    private final ResultCallback<Void> refreshListener;

    public CouponSelectorDialog(@NonNull Activity activity,
                                String selectedCouponId,
                                boolean selectChanged,
                                ResultCallback<String> selectListener,
                                ResultCallback<Void> refreshListener) {
        // The page URL is the account's couponSelectUrl.
        super(activity,
                PayManager.getInstance().getAccount().couponSelectUrl,
                0,
                new BaseDialog.Params()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(-1)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setAnimation(
                                ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog")));
        this.selectedCouponId = selectedCouponId;
        this.selectChanged = selectChanged;
        this.selectListener = selectListener;
        this.refreshListener = refreshListener;
        // Set in the constructor so that the first show() already lays out full screen.
        setFullScreen(true);
    }

    @Override
    protected void initBody() {
        super.initBody();
        setupTitleBar();
        webView.addJsBridge(
                new CouponSelectorJsInterface(getOwnerActivity(), webView,
                        selectedCouponId, selectChanged, new ResultCallback<String>() {
                    @Override
                    public void onResult(Result<String> result) {
                        // Each selection is forwarded to the caller's listener and then closes the
                        // dialog.
                        selectListener.onResult(result);
                        dismiss();
                    }
                }, refreshListener), "opeNativeApi");
    }

    private void setupTitleBar() {
        NavigationBar navigationBar = new NavigationBar(getWindow().getDecorView());
        navigationBar.setTitle(ResUtils.getStringId("m4399_ope_coupon_title"))
                .addTool(ResUtils.getLayoutId("m4399_ope_coupon_nav_tools_single_iv"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (webView != null) {
                                    // A visible web view asks the page to reload its data;
                                    // otherwise the dialog's retry() runs.
                                    if (webView.getVisibility() == View.VISIBLE) {
                                        webView.callJsMethod("opeApi.onRefresh");
                                    } else {
                                        retry();
                                    }
                                }
                                EventReporter.report(54);
                            }
                        })
                .onReturn(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CouponSelectorDialog.this.dismiss();
                    }
                });

        View naviView = findViewById(ResUtils.getIdId("m4399_navigation_bar"));
        if (naviView!= null) {
            naviView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consume the click so it does not reach the views below.
                }
            });
        }
    }

    @Keep
    private static class CouponSelectorJsInterface {
        private final Activity activity;
        private final String activelySelectiveCouponId;
        private final boolean couponSelectChanged;
        private final ResultCallback<String> listener;
        private final AlWebView alWebView;
        private final ResultCallback<Void> refreshListener;

        public CouponSelectorJsInterface(Activity activity, AlWebView webView,
                                         String selected, boolean couponSelectChanged,
                                         ResultCallback<String> listener,
                                         ResultCallback<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = webView;
            this.activelySelectiveCouponId = selected;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        @JavascriptInterface
        public void couponObtain(final String couponId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens a translucent, non-full-screen coupon list for the given coupon id,
                    // using the server's coupon list URL.
                    CouponListDialog couponListDialog = new CouponListDialog(activity,
                            SdkProvider.getInstance().getServerInfo().coupon.listUrl,
                            false, couponId, true);
                    couponListDialog.show();
                    // The listener is attached after show(); on dismiss it refreshes this page and
                    // signals refreshListener, each only when present.
                    couponListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (alWebView != null) {
                                alWebView.callJsMethod("opeApi.onRefresh");
                            }
                            if (refreshListener != null) {
                                refreshListener.onResult(Result.SUCCESS);
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void couponSelector(String jsonStr) throws JSONException {
            // Malformed JSON throws JSONException back to the page before any state changes.
            final JSONObject params = new JSONObject(jsonStr);
            List<Coupon> couponList = new ArrayList<>();
            JSONArray useAbleList = params.optJSONArray("useAbleList");
            // A missing or empty useAbleList leaves couponList empty, and the item list below is
            // still cleared.
            if (useAbleList != null && useAbleList.length() > 0) {
                for (int i = 0; i < useAbleList.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fromJson(useAbleList.optJSONObject(i));
                    couponList.add(coupon);
                }
            }

            // The item list is replaced rather than merged, so it holds only the page's latest
            // usable list.
            PayManager.getInstance().getItemList().clear();
            PayManager.getInstance().getItemList().addAll(couponList);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The chosen id comes from coupon_id; optString does not throw when the key is
                    // missing.
                    listener.onResult(
                            new Result<String>(Result.SUCCESS, params.optString("coupon_id")));
                }
            });

            JSONObject data = new JSONObject();
            // The reported extension carries best_coupon_id and coupon_pos from the page, not the
            // chosen coupon_id.
            data.put("coupon_id", params.optString("best_coupon_id"));
            data.put("coupon_pos", params.optInt("coupon_pos"));
            EventReporter.reportWithExtend(108,
                    String.valueOf(data));
        }

        @JavascriptInterface
        public void forwardEvent(int event, String msg) {
            EventReporter.postToastEvent(event, msg);
        }

        @JavascriptInterface
        public void kickOut(String jsonStr) throws JSONException {
            JSONObject error = new JSONObject(jsonStr);
            // Shows a login error with code 606 and the page's toast text on the SDK's current
            // activity, not on this dialog's owner.
            AccountFacade.showLoginError(SdkProvider.getInstance().getActivity(),
                    606, error.optString("toast"));
        }

        @JavascriptInterface
        public String lookupUrl(String url) {
            // Lets the page rewrite URLs through the SDK's host resolver; reportDomain feeds load
            // failures back to the same resolver.
            return NetworkManager.getHostResolver().replaceDomain(url);
        }

        @JavascriptInterface
        public void performAction(String jsonStr) throws JSONException {
            JSONObject config = new JSONObject(jsonStr);
            ActionLauncher.ActionConfig actionConfig = new ActionLauncher.ActionConfig();
            // The page's JSON is parsed into an ActionConfig and passed to
            // ActionLauncher.retryDownload.
            actionConfig.parse(config);

            ActionLauncher.retryDownload(activity, actionConfig);
        }

        @JavascriptInterface
        public void reportDomain(String url, int error) {
            NetworkManager.getHostResolver().reportBroken(url, error);
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // Returns a JSON object string. isPortrait is the negation of the config's landscape
            // flag, couponId is null unless couponSelectChanged, and money is the current
            // session's assign value.
            JSONStringer json = new JSONStringer().object();
            json.key("device").value(SdkProvider.getInstance().getDeviceSummary())
                    .key("env").value(SdkProvider.getInstance().getSmId())
                    .key("versionName").value(AppUtils.getVersionName2())
                    .key("versionCode").value(AppUtils.getVersionCode())
                    .key("ua").value(SdkCore.getOptions().getUserAgent())
                    .key("isPortrait").value(!OperateCenter.getInstance().getConfig().isLandscape())
                    .key("couponId").value(
                    couponSelectChanged ? activelySelectiveCouponId : null)
                    .key("money").value(PayManager.getInstance().getSession().getAssign());
            return json.endObject().toString();
        }

        @JavascriptInterface
        public String user() throws JSONException {
            // Returns the current user's fields and the stored login type, read from encrypted
            // prefs with a fixed default when it is unset.
            UserModel user = SdkProvider.getInstance().getUser();
            return new JSONStringer().object()
                    .key("uid").value(user.uid)
                    .key("accessToken").value(user.accessToken)
                    .key("state").value(user.state)
                    .key("avatar").value(user.avatar)
                    .key("nick").value(user.nick)
                    .key("name").value(user.name)
                    .key("server").value(user.server)
                    .key("accountType").value(
                    EncryptedPrefs.readString("key_login_type", "4399"))
                    .endObject().toString();
        }
    }
}
