/*
 * Shows the payment-success web page. It flags cloud pay for status codes 41 and 0 and schedules a
 * VIP notice. It also watches for user changes and closes the page when the user changes. A
 * JavaScript bridge named paySuccessNativeApi lets the page close itself, open a float-button tab,
 * open another web page, read the order status as JSON, or close with a login error. The user
 * observer registered on view creation is removed in onFinish, together with finishing the
 * recharge.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SuccessFragment extends HtmlFragment implements Observer {

    PayManager sdk = PayManager.getInstance();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is added before the base setup in super.onViewCreated runs.
        webView.addJsInterface(new PaySuccessJsInterfaces(), PaySuccessJsInterfaces.exposedName);

        // Initialize components
        super.onViewCreated(view, savedInstanceState);

        final int code = sdk.getCurrentStatus().code;
        // Only these two status codes set the cloud-pay flag. Other codes leave it untouched.
        if (code == 41 || code == 0) {
            sdk.setCloudPay(true);
        }

        // This registration is paired with removeUserObserver in onFinish, and update may close
        // the page until then.
        SdkProvider.getInstance().addUserObserver(this);

        VipNoticeManager nextVipNoticeDialog = new VipNoticeManager();
        nextVipNoticeDialog.scheduleNotice(getActivity());
    }

    @Override
    public void update(Observable o, Object arg) {
        // Close the page when the user changes
        if (arg instanceof UserModel) {
            finishActivity2();
        }
    }

    @Override
    public void onFinish() {
        PayManager.getInstance().finishRecharge();
        SdkProvider.getInstance().removeUserObserver(this);
    }

    @Override
    public boolean consumeBackPressed() {
        finishActivity2();
        return true;
    }

    @Keep
    private class PaySuccessJsInterfaces extends BasicJsProvider {
        private static final String exposedName = "paySuccessNativeApi";

        @Override
        @JavascriptInterface
        public void dismiss() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity2();
                    }
                });
            }
        }

        @Override
        protected Activity getActivity() {
            return SuccessFragment.this.getActivity();
        }

        @JavascriptInterface
        public void openFabTab(final String tab) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success page is closed first, and then the float button opens the
                        // requested tab.
                        finishActivity2();
                        SdkProvider.getInstance().getFloatButton().openTab(tab, false);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openHtmlPage(final String title, final String url) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The requested page opens as a CommonHtmlFragment inside a new
                        // OperateActivity. The success page stays open.
                        HtmlFragment.builder()
                                .setFragmentClass(CommonHtmlFragment.class)
                                .setProgressStyle(2)
                                .setTitle(title).setUrl(url).startIn(activity, 0, OperateActivity.class);
                    }
                });
            }
        }

        @JavascriptInterface
        public String orderStatus() throws JSONException {
            OrderModel order = sdk.getSession();
            PayStatus status = sdk.getCurrentStatus();
            JSONStringer jsonStrigifier = new JSONStringer();
            SdkProvider.getInstance().getUser();

            return jsonStrigifier.object()
                    .key("order_id").value(order.getPayId())
                    .key("pay_money").value(order.payableAmount())
                    .key("commodity").value(order.createPrice().toValue())
                    .key("subject").value(status.subject)
                    .key("details").value(status.details)
                    .key("mark").value(order.getMark())
                    .key("vip_level").value(sdk.getWallet().getVipInfo().vipLevel)
                    .endObject().toString();
        }

        @JavascriptInterface
        public void kickOut(final String json) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page is finished before the payload is parsed, so it closes even
                        // when the JSON is malformed.
                        finishActivity2();

                        try {
                            JSONObject object = new JSONObject(json);
                            AccountFacade.showLoginError(SdkProvider.getInstance().getActivity(),
                                    606,
                                    object.optString("toast"));
                        } catch (Exception e) {
                            // Malformed JSON is only printed, and no login error is shown in that
                            // case.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
