/*
 * Shows the VIP coupon dialog from the connectsInfo popup data when it exists. Afterwards, on
 * dismissal or right away without data, control passes to CouponHelper.showReminderIfNeeded.
 * Unlike the manual flow, no shouldShow check is made here. VipCouponData parses the month and VIP
 * title texts. The dialog builds a rotated level badge, a gradient title and a coupon grid whose
 * cells VipCouponItem restyles.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.BaseDialog;

import org.json.JSONObject;

public class VipCouponDialogs {


    /**
     * If config is absent, both titles stay null.
     */
    static class VipCouponData extends CouponResponse.PopupInfo {
        String titleMonth;
        String titleVip;

        @Override
        public void parse2(JSONObject info) {
            super.parse2(info);
            if (config != null) {
                titleMonth = config.optString("title_month");
                titleVip = config.optString("title_vip");
            }
        }
    }

    private static class VipCouponDialog extends CouponDialog {

        /**
         * This field is static, so all instances share it; each constructor overwrites it, and the
         * click listener and initBody read the most recently constructed dialog's data.
         */
        private static VipCouponData data;

        private VipCouponDialog(Activity context, VipCouponData data) {
            super(context, new BaseDialog.Params()
                    .setWidth(
                            ResUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setLayout(ResUtils.getLayoutId("m4399_ope_coupon_vip_dialog")), data);
            VipCouponDialog.data = data;
        }

        @Override
        protected void initViews() {
            super.initViews();
            bindClick(ResUtils.getIdId("m4399_ope_id_btn_coupon_get"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Event 39 is reported without a callback, otherwise 176, each with
                            // the VIP label.
                            reportClick(
                                    CouponManager.getInstance().getCallback() == null ? 39 :
                                            176, data.buttonFunc,
                                    ResUtils.getString2(
                                            ResUtils.getStringId("m4399_ope_coupon_report_vip")));
                            // The first coupon is passed, or null when there are none.
                            handleAction(data.coupons.size() == 0 ? null : data.coupons.get(0),
                                    data.buttonFunc, data.buttonUrl, true);
                        }
                    });
        }

        @Override
        protected void initBody() {
            super.initBody();
            TextView tvLevel = findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_level"));
            tvLevel.setText(data.titleVip);

            // The badge and its parent are drawn in software layers with this paint, whose
            // anti-alias, filter and dither flags apply when the layers are composited, before the
            // badge is tilted by -8 degrees.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            tvLevel.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            ((View) tvLevel.getParent()).setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            tvLevel.setBackgroundResource(
                    ResUtils.getDrawableId("m4399_ope_coupon_vip_dialog_level_bg"));
            tvLevel.setRotation(-8F);

            setText2(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_month"),
                    data.titleMonth);

            setTextGradient(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title"),
                    ResUtils.getColorId("m4399_ope_coupon_title_vip_start"),
                    ResUtils.getColorId("m4399_ope_coupon_title_vip_end"));

            GridView listView = findViewById(ResUtils.getIdId("m4399_ope_coupon_new_gv_list"));
            // More than two coupons uses the compact layout and three columns.
            boolean isShop = data.coupons.size() > 2;

            ListItemAdapter<VipCouponData.CouponItem> adapter =
                    new ListItemAdapter<>(listView, data.coupons, VipCouponItem.class,
                            ResUtils.getLayoutId(
                                    isShop ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item"));
            if (isShop) {
                listView.setNumColumns(3);
            }

            // The height is capped only above six coupons; for example, 7 coupons in three columns
            // make 3 rows.
            if (data.coupons.size() > 6) {
                CouponExpandedLayout layout =
                        findViewById(ResUtils.getIdId("m4399_ope_coupon_vip_fl"));
                layout.setMaxHeight(ResUtils.getDimenId("m4399_ope_coupon_vip_max_height"));
            }

            listView.setAdapter(adapter);
            // Event 174 is reported with the VIP label when the body is built, and the current
            // kind is marked as 2.
            reportClick(174, data.buttonFunc,
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_report_vip")));
            CouponManager.getInstance().setCouponType(2);
        }
    }

    /**
     * Same background selection as the manual cells, but with the VIP drawables: quotaBg first,
     * then quotaBgTop, otherwise nothing.
     */
    private static class VipCouponItem extends CouponItemHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout itemRight;
        private RelativeLayout quotaBgTop;
        private TextView name;

        @Override
        protected void initViews(View v) {
            super.initViews(v);
            quotaBg = v.findViewById(ResUtils.getIdId("m4399_ope_id_ll_coupon_quota_bg"));
            itemRight = v.findViewById(ResUtils.getIdId("m4399_ope_coupon_new_item_right"));
            quotaBgTop = v.findViewById(ResUtils.getIdId("m4399_ope_id_ll_coupon_quota_bg_top"));
            name = v.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_name"));
        }

        @Override
        protected void bindItem(int position, CouponResponse.PopupInfo.CouponItem item) {
            super.bindItem(position, item);
            if (quotaBg != null) {
                quotaBg.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_vip_content_bg_left_yellow")));
                itemRight.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_vip_content_bg_right")));
            } else if (quotaBgTop != null) {
                quotaBgTop.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_vip_content_bg_top_white")));
                name.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_vip_content_bg_bottom")));
            }
        }
    }

    //------ ↑ 会员领取券弹窗 ↑ -------------------------------------------------------------------

    public static void showVipCoupon() {
        // connectsInfo holds the parsed VIP popup data.
        if (CouponManager.getInstance().getData().connectsInfo != null) {
            VipCouponData data = CouponManager.getInstance().getData().connectsInfo;
            VipCouponDialog dialog =
                    new VipCouponDialog(SdkProvider.getInstance().getActivity(), data);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The reminder check runs only after the VIP dialog closes, so the two never
                    // overlap.
                    CouponHelper.showReminderIfNeeded();
                }
            });
            dialog.show();
        } else {
            CouponHelper.showReminderIfNeeded();
        }
    }


}
