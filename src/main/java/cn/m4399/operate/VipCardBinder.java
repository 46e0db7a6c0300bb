/*
 * Fills the VIP and coupon parts of the payment screens from PayManager data. bindVipCard shows
 * the status-page VIP card, stores the VIP level and score on the current user, and hands the
 * title, score, progress and background to bindIntegral. bindVipLevel shows the upgrade hint for
 * the pending payment, but only to users whose uid is in the VIP channel list. bindCoupon fills a
 * coupon row. Views are found by resource id name through ResUtils, so each method expects a
 * container whose layout holds those ids.
 */
package cn.m4399.operate;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.status.StatusData;
import cn.m4399.operate.support.ResUtils;

public class VipCardBinder {

    /**
     * Writes {"level":…,"score":…} into the user's vipInfo, taking the level from the wallet's VIP
     * data and the score from the status info. A JSON error becomes a RuntimeException.
     */
    private void saveVipInfo(StatusData.VipInfo info) {
        try {
            SdkProvider.getInstance().getUser().vipInfo =
                    new JSONStringer()
                            .object()
                            .key("level")
                            .value(PayManager.getInstance().getWallet().getVipData().level)
                            .key("score")
                            .value(info.score)
                            .endObject()
                            .toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void bindVipCard(ViewGroup container) {
        StatusData.VipInfo vipInfo =
                PayManager.getInstance().getStatusTracker().getStatus().vipInfo;
        // No info or an empty title hides the whole card, and the VIP info is not saved.
        if (vipInfo == null || TextUtils.isEmpty(vipInfo.title)) {
            container
                    .findViewById(ResUtils.getIdId("m4399_ope_pay_vip_rl"))
                    .setVisibility(View.GONE);
            return;
        }
        saveVipInfo(vipInfo);
        TextView level = container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_level"));
        // Type 2 shows the upgrade icon and makes the level text 15sp bold; other types keep the
        // layout's values.
        if (vipInfo.type == 2) {
            container
                    .findViewById(ResUtils.getIdId("m4399_ope_pay_vip_upgrade_icon_iv"))
                    .setVisibility(View.VISIBLE);
            level.setTextSize(15);
            level.setTypeface(Typeface.DEFAULT_BOLD);
        }

        bindIntegral(container, vipInfo, true);
    }

    public void bindVipLevel(final ViewGroup container, RechargeResponse.VipInfo info) {
        // Hidden when there is no info, when show is false, or when the uid is not in the VIP
        // channel list. isVipEligible is checked last.
        if (info == null || !info.show || !isVipEligible()) {
            ((LinearLayout)
                            container.findViewById(
                                    ResUtils.getIdId("m4399_ope_pay_vip_container_ll")))
                    .setVisibility(View.GONE);
            return;
        }
        String str = null;
        // A blank vipLevel or the text "null" leaves str null, which hides the container below. A
        // non-numeric value makes parseInt throw.
        if (!TextUtils.isEmpty(info.vipLevel) && !info.vipLevel.equals("null")) {
            int currentLv = Integer.parseInt(info.vipLevel);
            // 0 级
            if (currentLv == 0) {
                str = info.noVipText;
                // 已最高级
            } else if (currentLv == info.levels.length()) {
                str = info.maxText;
            } else {
                // Score after this payment is the payable amount times rate plus the current
                // score, e.g. 6 × 10 + 30 = 90.
                int vipScore = PayManager.getInstance().getSession().payableAmount() * info.rate + info.score;
                // 展示奖励逻辑
                for (int i = currentLv + 1; i <= info.levels.length(); i++) {
                    JSONObject json = info.levels.optJSONObject(String.valueOf(i));
                    if (json != null && vipScore >= json.optInt("score")) {
                        // With two or more upgrade fields, two placeholders in upgradeText are
                        // filled from that level's values; otherwise only the first field is used.
                        if (info.upgradeFields.length() > 1) {
                            str =
                                    String.format(
                                            info.upgradeText,
                                            json.optInt(info.upgradeFields.optString(0)),
                                            json.optInt(info.upgradeFields.optString(1)));
                        } else {
                            str = String.format(info.upgradeText, json.optInt(info.upgradeFields.optString(0)));
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        LinearLayout vipContainer =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_container_ll"));
        // Visible only when some text was chosen above.
        vipContainer.setVisibility(str != null ? View.VISIBLE : View.GONE);
        if (str != null) {
            TextView level = container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_level"));
            String brand = Build.BRAND;
            // Devices whose brand is vivo or HONOR get one trailing space after the level text.
            level.setText(
                    "vivo".equals(brand) || "HONOR".equals(brand)
                            ? String.format("%s ", info.levelText)
                            : info.levelText);

            TextView desc = container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_desc"));
            desc.setText(str);
            vipContainer.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports event 141 when info.level is above 0, else 140.
                            EventReporter.report(info.level > 0 ? 141 : 140);
                        }
                    });
        }
    }

    /**
     * Does nothing for a null coupon.
     */
    public void bindCoupon(ViewGroup container, Coupon coupon) {
        if (coupon == null) {
            return;
        }

        TextView tvRight =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_coupon_tv_icon"));
        TextView tvMoney =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_coupon_tv_money"));
        TextView tvThreshold =
                container.findViewById(
                        ResUtils.getIdId("m4399_ope_pay_retain_coupon_tv_min_recharge"));
        TextView tvName =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_coupon_tv_name"));
        TextView tvPeriod =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_coupon_tv_period"));
        TextView moneySymbol =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_retain_tv_symbol"));

        // Type 0 hides the tag. Types 1, 3 and 9 use the exclusive background, and every other
        // type uses the VIP one.
        tvRight.setVisibility(coupon.type == 0 ? View.GONE : View.VISIBLE);
        tvRight.setText(coupon.typeLabel);
        int iconBg;
        switch (coupon.type) {
            case 1:
            case 3:
            case 9:
                iconBg = ResUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive");
                break;
            default:
                iconBg = ResUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_vip");
                break;
        }
        tvRight.setBackgroundResource(iconBg);

        tvMoney.setText(String.valueOf(coupon.money));
        // A threshold of 0 shows the no-threshold text; otherwise the threshold is formatted into
        // the condition string.
        if (coupon.threshold == 0) {
            tvThreshold.setText(
                    ResUtils.getString2(
                            ResUtils.getStringId(
                                    "m4399_ope_pay_retain_coupon_no_threshold")));
        } else {
            tvThreshold.setText(
                    ResUtils.getStringFormat(
                            ResUtils.getStringId("m4399_ope_message_pay_success_condition"),
                            coupon.threshold));
        }
        // The name is rendered as HTML.
        tvName.setText(Html.fromHtml(coupon.name));
        tvPeriod.setText(
                ResUtils.getStringFormat(
                        ResUtils.getStringId("m4399_ope_message_coupon_period"), coupon.period));

        // Amounts longer than three characters as text, such as 1000, shrink the symbol, amount
        // and threshold. Shorter amounts leave the sizes as they are.
        if (String.valueOf(coupon.money).length() > 3) {
            moneySymbol.setTextSize(11);
            tvMoney.setTextSize(20);
            tvThreshold.setTextSize(8);
        }
    }

    /**
     * Fills the level title, score, next-score text, progress bar and rounded background.
     * isWholeCard chooses between the full status card with its click report and a compact style
     * with smaller text and tighter spacing.
     */
    void bindIntegral(
            ViewGroup container, final StatusData.VipInfo vipInfo, boolean isWholeCard) {
        TextView level = container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_level"));
        level.setText(String.format("%s ", vipInfo.title));

        TextView levelIntegral =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_level_integral"));
        TextView integralScore =
                container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_level_integral_score"));
        integralScore.setText(String.valueOf(vipInfo.score));
        TextView needIntegralScore =
                container.findViewById(
                        ResUtils.getIdId("m4399_ope_pay_vip_level_integral_need_score"));
        needIntegralScore.setText(
                ResUtils.getStringFormat(
                        ResUtils.getStringId("m4399_ope_pay_vip_info_score_prop"),
                        vipInfo.nextScore));

        if (isWholeCard) {
            levelIntegral.setText(vipInfo.content);
            container
                    .findViewById(ResUtils.getIdId("m4399_ope_pay_vip_rl"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reports 143 for type 2, else 142.
                                    EventReporter.report(vipInfo.type == 2 ? 143 : 142);
                                }
                            });
        } else {
            // Compact mode shows text instead of content and overrides sizes and spacing in code.
            levelIntegral.setText(vipInfo.text);
            level.setTextSize(24);

            levelIntegral.setTextSize(10);
            integralScore.setTextSize(10);
            needIntegralScore.setTextSize(10);

            LinearLayout integral =
                    container.findViewById(
                            ResUtils.getIdId("m4399_ope_pay_vip_card_integral_ll"));
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) integral.getLayoutParams();
            layoutParams.topMargin = ResUtils.dpToPx(10);
            layoutParams.bottomMargin = ResUtils.dpToPx(6);
            integral.setLayoutParams(layoutParams);

            LinearLayout vipInner =
                    container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_container_inner"));
            vipInner.setPadding(
                    vipInner.getPaddingLeft(),
                    ResUtils.dpToPx(6),
                    vipInner.getPaddingRight(),
                    ResUtils.dpToPx(10));
        }

        ProgressBar progressBar =
                container.findViewById(ResUtils.getIdId("m4399_ope_upd_progress"));
        // Percent of the way to nextScore, truncated: 30 of 120 gives 25. With nextScore 0, the
        // double division yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE
        // or 0.
        progressBar.setProgress((int) ((vipInfo.score * 1.0D / vipInfo.nextScore) * 100D));

        boolean landscape = OperateCenter.getInstance().getConfig().isLandscape();
        // The whole card in portrait uses m4399_ope_pay_vip_card_bg. Landscape or the compact card
        // uses the _port image. Both get 8dp rounded corners.
        RoundedBitmapDrawable bgDrawable =
                RoundedBitmapDrawableFactory.create(
                        ResUtils.getResources2(),
                        BitmapFactory.decodeResource(
                                ResUtils.getResources2(),
                                isWholeCard && !landscape
                                        ? ResUtils.getDrawableId("m4399_ope_pay_vip_card_bg")
                                        : ResUtils.getDrawableId("m4399_ope_pay_vip_card_bg_port")));
        bgDrawable.setCornerRadius(ResUtils.dpToPx(8));
        ImageView bg = container.findViewById(ResUtils.getIdId("m4399_ope_pay_vip_iv_card"));
        bg.setBackground(bgDrawable);
    }

    /**
     * True only when the user's uid, parsed as an int, appears in the wallet's vipChannels list. A
     * non-numeric uid or a missing list gives false.
     */
    boolean isVipEligible() {
        try {
            int uid = Integer.parseInt(SdkProvider.getInstance().getUser().uid);
            RechargeResponse.VipInfo resp = PayManager.getInstance().getWallet().getVipData();
            if (resp.vipChannels == null) {
                return false;
            }

            for (int i = 0; i < resp.vipChannels.length(); i++) {
                if (uid == resp.vipChannels.optInt(i)) {
                    return true;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
}
