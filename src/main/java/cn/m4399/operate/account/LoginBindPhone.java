/*
 * Decides from a server response whether a logged-in user must bind a phone, then runs that step
 * and reports the result to one callback. parseConnects must run first: it sets the static
 * redirect flag, URL, title and skip option. requestBindPhone reads them, checks the bind state
 * and opens BindPhoneFragment in a full-screen HTML page. The callback it stores is called from
 * the fragment's onDestroy. The public finished flag becomes true when the step ends in success or
 * no binding is needed.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import cn.m4399.operate.BindPhoneHelper;
import cn.m4399.operate.BindPhoneReporter;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.SessionState;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    /**
     * The static fields carry state from parseConnects to requestBindPhone and the fragment. They
     * keep their values until the next parse.
     */
    private static boolean hasRedirect = false;
    private static boolean skippable = false;
    private static String bindUrl;
    private static String bindTitle;
    /**
     * Only one callback is held, so a second request replaces the first before its page closes.
     */
    private static ResultCallback<Void> callback;

    public static final String OPEN_BIND_PHONE_KEY = "key_open_bind_phone";

    /**
     * Cleared at the start of each request. Set true when binding is not needed, is already done,
     * or ends in success. It stays false after a failure or a dead activity.
     */
    public static boolean finished = false;

    public static void requestBindPhone(final Activity activity, final ResultCallback<Void> resultCallback) {
        finished = false;
        // With a dead activity the callback is never called and finished stays false.
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }

        // Redirect page to bind phone if need.
        if (!hasRedirect || TextUtils.isEmpty(bindUrl)) {
            // No redirect or no URL means binding is not needed, so success is reported at once
            // without checking the bind state.
            resultCallback.onResult(Result.SUCCESS);
            finished = true;
            return;
        }

        // Kept for BindPhoneFragment.onDestroy, which reports the page's result.
        callback = resultCallback;

        // Check bind phone state.
        BindPhoneHelper.checkBindPhoneState(new OperateCallback() {
            @Override
            public void onResult(int innerCode, @Nullable String msg) {
                // The page opens only for code 0; code 2 (already bound) skips binding and reports
                // success. Failed checks (3, 6) never call the stored callback here.
                if (innerCode == 0) {
                    HtmlFragment.builder()
                            .fragmentClass(BindPhoneFragment.class)
                            .title(bindTitle)
                            .url(bindUrl)
                            .progressStyle(0)
                            .show(activity, OperateActivity.class);
                } else if (innerCode == 2) {
                    resultCallback.onResult(Result.SUCCESS);
                    finished = true;
                }
            }
        });
    }

    /**
     * 解析绑定返回参数
     */
    public static void parseConnects(JSONObject params) {
        // 绑定手机跳转指令，未获取到此标识，视为不需要绑定手机
        JSONObject connects = params.optJSONObject("connects");
        if (connects == null) {
            hasRedirect = false;
            finished = true;
            return;
        }

        // 客户端处理手机事件
        JSONObject event = connects.optJSONObject("event");
        // optString gives "" for a missing type, so only the exact value "redirect" goes on.
        if (event == null || !event.optString("type").equals("redirect")) {
            hasRedirect = false;
            finished = true;
            return;
        }

        // 跳转到某页面时，获取跳转到手机绑定页的 hash URL
        JSONObject url = event.optJSONObject("url");
        if (url == null || !url.optString("type").equals("phone")) {
            // Any other url type is treated as no binding needed.
            hasRedirect = false;
            finished = true;
            return;
        }

        // 获取到手机绑定的页面信息
        skippable = event.optJSONObject("btn_skip") != null;
        bindTitle = event.optString("title");
        // Set before the URL is checked. requestBindPhone also requires a non-empty bindUrl.
        hasRedirect = true;

        // value 形如 url#hash，拆分出 2 个以上元素时才重组地址，并隐藏顶栏
        String[] iif = url.optString("value").split("#");
        // "page#bind" becomes "page?isHideTop=1#bind". Pieces after the second '#' are dropped,
        // and a value without '#' leaves bindUrl at its earlier value.
        if (iif.length > 1) {
            bindUrl = iif[0] + "?isHideTop=1#" + iif[1];
        }
    }

    /**
     * Bind phone activity to prompt users to bind phone number. Manage observer for {@link
     * UserModel}, and finish activity when the user model changes.
     */
    public static class BindPhoneFragment extends HtmlFullScreenFragment implements Observer {
        private static final int RESULT_CANCELED = 1;
        private static final int RESULT_COMPLETED = 2;
        private String resultMessage;
        /**
         * Stays 0 unless the page calls back. Then onDestroy reports failure, unless the page is
         * skippable.
         */
        private int resultCode;

        @JavascriptInterface
        @Keep
        public void onResult(int code, String message) {
            // Called from JavaScript with the final result. The page closes and onDestroy reports
            // it.
            this.resultCode = code;
            this.resultMessage = message;
            finishActivity2();
        }

        @JavascriptInterface
        @Keep
        public void result(int code, String message) {
            this.resultCode = code;
            this.resultMessage = message;
            // A cancel hides the right-hand skip button but keeps the page open.
            if (code == RESULT_CANCELED) {
                setInvisible(ResUtils.getIdId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        protected void initViews() {
            super.initViews();

            // Records that the bind page was opened, whether or not the activity is still alive.
            EncryptedPrefs.writeBoolean(OPEN_BIND_PHONE_KEY, true);
            if (AppChecker.isActivityAlive(getActivity())) {
                setCancelable(skippable);
                // Added only while the activity is alive. onDestroy always removes it.
                SdkProvider.getInstance().addUserObserver(this);
                // Page scripts reach onResult and result under the name "bindPhoneCallback".
                webView.addJavascriptInterface(this, "bindPhoneCallback");

                NavigationBar titleBar = new NavigationBar(findView(ResUtils.getIdId("m4399_navigation_bar")));
                titleBar.addTool(
                        ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishActivity2();
                            }
                        });

                // A skippable page shows a skip label on the right and hides the return button.
                // Otherwise the right-hand button is hidden.
                if (skippable) {
                    TextView skip = (TextView) findView(ResUtils.getIdId("m4399_operate_nav_right"));
                    skip.setText(ResUtils.getString(ResUtils.getStringId("m4399_ope_account_bind_skip")));
                    skip.setTextSize(14);
                    skip.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_bind_skip")));
                    setInvisible(ResUtils.getIdId("m4399_nav_return"), false);
                } else {
                    setInvisible(ResUtils.getIdId("m4399_operate_nav_right"), false);
                }
            }

            // Report
            SessionState.source = ResUtils.getStringId("m4399_ope_report_bind_phone_number_source_login");
            SessionState.functionState = ResUtils.getStringId((skippable) ?
                    "m4399_ope_report_bind_phone_number_state_not_strong" :
                    "m4399_ope_report_bind_phone_number_state_strong");
            BindPhoneReporter.reportExposure();
        }

        @Override
        public void onDestroy() {
            // 结果码为 1、2 或允许跳过时回调成功，否则解除登录锁定并回调失败
            if (resultCode == RESULT_COMPLETED ||
                    resultCode == RESULT_CANCELED ||
                    skippable) {
                // Only codes 1 and 2 are reported as a bind success. A skip alone still calls back
                // success without this report.
                if (resultCode == RESULT_COMPLETED || resultCode == RESULT_CANCELED) {
                    BindPhoneReporter.reportSuccess();
                }
                callback.onResult(new Result<>(0, true, resultMessage));
                finished = true;
            } else {
                // Failure unlocks login before the stored callback learns of it with code 1.
                AccountFacade.setLoginLocked(false);
                callback.onResult(new Result<Void>(1, false, resultMessage));
            }

            SdkProvider.getInstance().removeUserObserver(this);
            super.onDestroy();
        }

        @Override
        public void update(Observable o, Object arg) {
            // Any change to the user model closes the page, so the result is decided by the codes
            // recorded so far.
            if (arg instanceof UserModel) {
                finishActivity2();
            }
        }

        @Override
        public boolean consumeBackPressed() {
            // 可以跳过，返回父容器处理逻辑，关闭该页面
            return !skippable;
        }

        @Override
        protected void closeFragment() {
            // Closing the fragment finishes the whole activity, which then reaches onDestroy.
            finishActivity2();
        }
    }
}
