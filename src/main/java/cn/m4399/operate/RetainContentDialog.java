/*
 * Fills the retention dialog's body with one of four contents, chosen in this order: a coupon
 * offer, the wallet's gift, plain text, or VIP content with a know-more link. The fields keep the
 * state captured by RechargeRetainDialog, so RetainKnowClickListener can open the link later.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

class RetainContentDialog extends ActionDialog {
    final RechargeRetainDialog outer;
    final boolean hasCoupon;
    final OrderModel session;
    final RechargeResponse.VipInfo vipInfo;
    final int vipLevel;
    final Activity ownerActivity;

    RetainContentDialog(RechargeRetainDialog outer, Activity activity, BaseDialog.Params params, boolean hasCoupon, OrderModel session, RechargeResponse.VipInfo retainInfo, int vipLevel, Activity ownerActivity) {
        super(activity, params);
        this.outer = outer;
        this.hasCoupon = hasCoupon;
        this.session = session;
        this.vipInfo = retainInfo;
        this.vipLevel = vipLevel;
        this.ownerActivity = ownerActivity;
    }

    @Override
    protected void initBody() {
        // Computed before the branches, but only the plain-text and VIP branches use it.
        boolean supportPointText = new VipCardBinder().isVipEligible();
        LinearLayout content =
                (LinearLayout) findViewById(ResUtils.getIdId("m4399_ope_pay_retain_content_ll"));

        if (hasCoupon) {
            // show the coupon
            final Coupon coupon = session.getCoupon();
            // The title format receives the smaller of the coupon quota and the order amount; for
            // example, a quota of 10 on an order of 6 shows 6.
            setText2(ResUtils.getIdId("m4399_id_tv_dialog_title"),
                    Html.fromHtml(String.format(vipInfo.titleCoupon,
                            Math.min(coupon.quota, session.origin.getMoney()))));
            View couponView = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_pay_retain_coupon_content"));
            content.addView(couponView);
            new VipCardBinder().bindCoupon((ViewGroup) couponView, coupon);
        }
        //D1礼包的挽留优先级高于区分会员
        else if (PayManager.getInstance().getWallet().response.giftInfo.hasGift) {
            outer.addGiftRetainView(content);
        } else if (!supportPointText || vipLevel == vipInfo.levels.length()) {
            // plain text content
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_pay_retain_content_none"), true);
            // Plain text is used when VIP content is not eligible, or when vipLevel equals the
            // number of levels, for example 5 with 5 levels.
            setText2(ResUtils.getIdId("m4399_ope_pay_retain_content_none"), vipInfo.contentNone);
            setText2(ResUtils.getIdId("m4399_id_tv_dialog_title"), vipInfo.titleNone);
        } else {
            outer.addRetainContent(content, vipInfo);

            // show the 'know more' link
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_pay_retain_know"), true);
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_pay_retain_know_arrow"), true);

            setText2(ResUtils.getIdId("m4399_ope_pay_retain_know"), vipInfo.linkName);
            // Tapping the know-more text opens linkUrl through RetainKnowClickListener.
            bindClick(ResUtils.getIdId("m4399_ope_pay_retain_know"),
                    new RetainKnowClickListener(this));
        }
        // Exposure events follow the branch taken: coupon and non-gift cases report here, while
        // the gift case reports from addGiftRetainView.
        if (hasCoupon) {
            EventReporter.report(136);
        } else if (!PayManager.getInstance().getWallet().response.giftInfo.hasGift) {
            EventReporter.report(135);
        }

    }

}
