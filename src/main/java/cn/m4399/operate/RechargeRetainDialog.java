/*
 * Decides whether to hold a user back from leaving a recharge, and builds the retention dialog
 * when the wallet's VIP info calls for it. showRetainDialog reads the shared PayManager wallet and
 * session, and wires two buttons that report events and answer the caller's callback. It hands the
 * choice of content to RetainContentDialog, which calls back into addRetainContent,
 * addGiftRetainView and, through its link, showUrlDialog. Gift events carry the wallet's gift
 * details in a JSON label. The link opens a web page in a second dialog whose loading indicator
 * follows page progress.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.coupon.RotatableViceDialog;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值挽留弹框的数据和 View。
 */
public class RechargeRetainDialog {

    public void showRetainDialog(final Activity activity, final ResultCallback<Void> callback) {
        final RechargeResponse.VipInfo retainInfo =
                PayManager.getInstance().getWallet().vipInfo;
        // With no VIP info, or when it marks the normal case, no dialog is shown. The callback
        // gets SUCCESS at once, the same answer the negative button gives.
        if (retainInfo == null || retainInfo.normal) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        final OrderModel order = PayManager.getInstance().getSession();
        final boolean hasCoupon = order.hasCoupon();
        // vipLevel stays 0 when the field is empty, holds the text "null", or is not a whole
        // number; a parse error is only printed.
        int vipLevel = 0;
        if (!TextUtils.isEmpty(retainInfo.vipLevel) && !retainInfo.vipLevel.equals("null")) {
            try {
                vipLevel = Integer.parseInt(retainInfo.vipLevel);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        final BaseDialog.Params params = new BaseDialog.Params()
                .setTitle2(Html.fromHtml(retainInfo.interruptTitle))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setNegativeButtonText(retainInfo.firstButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback runs. SUCCESS here and
                        // FAILURE on the other button tell the caller which button was pressed.
                        dialog.dismiss();
                        callback.onResult(Result.SUCCESS);
                        // The reported event follows the same priority as the dialog content:
                        // coupon first, then gift, then the plain case. Only the gift case sends
                        // the gift details with its event.
                        if (hasCoupon) {
                            EventReporter.report(137);
                        } else if (PayManager.getInstance().getWallet().response.giftInfo.hasGift) {
                            RechargeRetainDialog.this.reportEvent(234, "retain_recharge_gift_later");
                        } else {
                            EventReporter.report(112);
                        }
                    }
                })
                .setPositiveButtonText(retainInfo.secondButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(Result.FAILURE);
                        if (hasCoupon) {
                            EventReporter.report(138);
                        } else if (PayManager.getInstance().getWallet().response.giftInfo.hasGift) {
                            RechargeRetainDialog.this.reportEvent(235, "retain_recharge_gift_continue");
                        } else {
                            EventReporter.report(113);
                        }
                    }
                })
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_pay_retain_dialog"));
        final Activity ownerActivity = activity;
        final int finalVipLevel = vipLevel;
        (new RetainContentDialog(this, activity, params, hasCoupon, order, retainInfo, finalVipLevel, ownerActivity)).show();
    }

    final void addRetainContent(LinearLayout layout, RechargeResponse.VipInfo retainInfo) {
        // Without interrupt detail, the plain interrupt text is shown in a simple layout.
        // Otherwise the detail is bound into an inflated VIP card.
        if (retainInfo.interruptDetail == null) {
            View contentView = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_pay_retain_dialog_content"));
            layout.addView(contentView);
            ((TextView) contentView.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_content")))
                    .setText(retainInfo.interruptContent);
        } else {
            View cardView = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_pay_vip_card"));

            layout.addView(cardView);
            new VipCardBinder().bindIntegral((ViewGroup) cardView, retainInfo.interruptDetail, false);
        }
    }

    /**
     * Every gift field is read from the shared wallet response at call time. If building the JSON
     * fails, the stack trace is printed and no event is sent.
     */
    private void reportEvent(int eventCode, String eventLabel) {
        try {
            EventReporter.reportEvent(eventCode, eventLabel, new JSONObject()
                    .put("gift_id", PayManager.getInstance().getWallet().response.giftInfo.id)
                    .put("gift_name", PayManager.getInstance().getWallet().response.giftInfo.name)
                    .put("activity_id", PayManager.getInstance().getWallet().response.giftInfo.activityId)
                    .put("activity_name", PayManager.getInstance().getWallet().response.giftInfo.activityName)
                    .put("activity_type", PayManager.getInstance().getWallet().response.giftInfo.activityTypeName)
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final void addGiftRetainView(LinearLayout content) {
        RechargeResponse.GiftInfo giftInfo = PayManager.getInstance().getWallet().response.giftInfo;
        View giftView = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_pay_retain_dialog_gift"));
        content.addView(giftView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) giftView.getLayoutParams();
        // Only the bottom margin changes, to 13 dp; the layout's other margins stay as they are.
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, ResUtils.dpToPx(13.0F));

        ((TextView) giftView.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_gift_title")))
                .setText(giftInfo.name);
        ((TextView) giftView.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_gift_content")))
                .setText(giftInfo.intro);
        // The exposure event is sent every time this gift view is added.
        reportEvent(233, "exposure_retain_recharge_gift");
    }

    final void showUrlDialog(Activity ownerActivity, String urlText) {
        // An empty or null link opens no dialog.
        if (TextUtils.isEmpty(urlText)) {
            return;
        }
        final RotatableViceDialog urlDialog =
                new RotatableViceDialog(ownerActivity, urlText,
                        2,
                        new BaseDialog.Params()
                                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                                .setCancelable2(true)
                                .setTheme(ResUtils.getStyleId(
                                        "m4399.Operate.Pay.ViceDialog.Theme"))
                                .setAnimation(ResUtils.getStyleId(
                                        "m4399.Operate.Anim.New.UserCenterDialog"))) {
                    @Override
                    protected void initBody() {
                        // The base body is built first, and the page hooks below are attached
                        // after it.
                        super.initBody();
                        setFullScreen(true);
                        // expose the native API to the page as "opeNativeApi"
                        webView.addJsInterface(
                                new UserCenterJsInterface(getOwnerActivity(),
                                        webView,
                                        this, ""), "opeNativeApi");
                        // Page progress goes to RetainWebChromeClient, which passes each value on
                        // for the loading placeholder.
                        webView.setWebChromeClient(
                                new RetainWebChromeClient(this, webView));
                        ImageView indicator =
                                (ImageView) findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_loading_iv"));
                        ProgressAnimator.start(indicator, ResUtils.getColor2(ResUtils
                                .getColorId("m4399_ope_color_c6c6c6")), 1);
                    }
                };
        urlDialog.show();
    }

    /**
     * Chrome client that hands the page load progress to the owning dialog.
     */
    private static class RetainWebChromeClient extends AlWebView.ProgressChromeClient {
        /**
         * The dialog whose placeholder follows the page's load progress.
         */
        private final Dialog dialog;

        public RetainWebChromeClient(Dialog dialog, AlWebView alWebView) {
            super(alWebView);

            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each progress value, from 0 to 100 as WebView reports it, goes to
            // WindowLayoutHelper; super is not called, so the parent client's handling does not
            // run.
            WindowLayoutHelper.setPlaceholderVisibility(dialog, newProgress);
        }

    }
}
