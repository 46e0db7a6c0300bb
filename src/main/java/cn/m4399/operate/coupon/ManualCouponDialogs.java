/*
 * Chains the manual-claim coupon dialogs: the first popup, then the second popup, then the login
 * reminder flow in LoginCouponDialogs. showManualCoupon starts at the first popup that exists. The
 * dismiss listener set in showDialog records in autoShown whether the closed dialog was the first
 * popup, and continues the chain while the coupon manager still allows showing. showNextCoupon
 * uses that flag to resume from the right step. ManualCouponData holds a two-part title, and the
 * dialog picks its layout, title gradients and cell holder from getType.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.BaseDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class ManualCouponDialogs {

    /**
     * This is written on every dismissal and is true only after the first popup closes. Until a
     * dialog has been dismissed it is false, so showNextCoupon goes to the login flow.
     */
    private static boolean autoShown;

    //------ ↓ 手动领取券弹窗 ↓ -------------------------------------------------------------------

    static void showManualCoupon() {
        if (!CouponManager.getInstance().shouldShow()) {
            return;
        }

        // The first popup passes true, so closing it leads to the second popup when there is one.
        if (CouponManager.getInstance().getData().firstPopup != null) {
            ManualCouponData firstPopupData =
                    CouponManager.getInstance().getData().firstPopup;
            showDialog(firstPopupData,true);
        } else {
            if (CouponManager.getInstance().getData().secondPopup != null) {
                ManualCouponData secondPopupData =
                        CouponManager.getInstance().getData().secondPopup;
                showDialog(secondPopupData,false);
            } else {
                LoginCouponDialogs.showLoginCoupon();
            }
        }
    }

    /**
     * This resumes the chain: after the first popup it shows the second one if present; in every
     * other case it moves on to the login reminder flow.
     */
    static void showNextCoupon() {
        if (autoShown) {
            if (CouponManager.getInstance().getData().secondPopup != null) {
                ManualCouponData secondPopupData =
                        CouponManager.getInstance().getData().secondPopup;
                showDialog(secondPopupData,false);
                return;
            }
        }
        LoginCouponDialogs.showLoginCoupon();
    }

    /**
     * The listener calls showDialog again only for the second popup and passes false, so at most
     * two manual dialogs appear before the login flow.
     */
    private static void showDialog(ManualCouponData data, final boolean autoShow) {
        ManualCouponDialog mcd =
                new ManualCouponDialog(SdkProvider.getInstance().getActivity(), data);
        mcd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                autoShown = autoShow;
                // Showing permission is checked again on each dismissal; when it is refused, the
                // chain stops and the login reminder is skipped too.
                if (!CouponManager.getInstance().shouldShow()) {
                    return;
                }
                if (autoShow) {
                    if (CouponManager.getInstance().getData().secondPopup != null) {
                        ManualCouponData secondPopupData =
                                CouponManager.getInstance().getData().secondPopup;
                        showDialog(secondPopupData,false);
                        return;
                    }
                }
                LoginCouponDialogs.showLoginCoupon();
            }
        });
        mcd.show();
    }


    /**
     * If config has no title array, both titles stay null. With only one element, optString(1)
     * gives an empty right title.
     */
    static class ManualCouponData extends CouponResponse.PopupInfo {
        String titleLeft;
        String titleRight;

        @Override
        public void parse2(JSONObject info) {
            super.parse2(info);
            if (config != null) {
                JSONArray title = config.optJSONArray("title");
                if (title == null) {
                    return;
                }
                titleLeft = title.optString(0);
                titleRight = title.optString(1);
            }
        }
    }

    private static class ManualCouponDialog extends CouponDialog {
        private final ManualCouponData data;

        private ManualCouponDialog(Activity context, ManualCouponData data) {
            // getType 1 selects the auto layout; any other value selects the "none" layout.
            super(context, new BaseDialog.Params()
                    .setWidth(
                            ResUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setLayout(ResUtils.getLayoutId(data.getType == 1 ?
                            "m4399_ope_coupon_new_dialog_auto" :
                            "m4399_ope_coupon_new_dialog_auto_none")), data);
            this.data = data;
        }

        @Override
        protected void initViews() {
            super.initViews();
            bindClick(ResUtils.getIdId("m4399_ope_id_btn_coupon_get"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Event 39 is reported when no callback is registered, otherwise 176,
                            // each with the ordinary-coupon label.
                            reportClick(
                                    CouponManager.getInstance().getCallback() == null ? 39 :
                                            176, data.buttonFunc,
                                    ResUtils.getString2(
                                            ResUtils.getStringId("m4399_ope_coupon_report_ordinary")));
                            // The first coupon is passed, or null when the list is empty.
                            handleAction(data.coupons.size() == 0 ? null : data.coupons.get(0),
                                    data.buttonFunc, data.buttonUrl, true);
                        }
                    });
        }

        @Override
        protected void initBody() {
            super.initBody();
            setText2(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_left"), data.titleLeft);
            setText2(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_right"), data.titleRight);
            // Type 1 colours only the right title; other types colour both titles with their own
            // pairs.
            if (data.getType == 1) {
                setTextGradient(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_right"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_auto_start"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_auto_end"));
            } else {
                setTextGradient(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_right"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_start"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_end"));
                setTextGradient(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_left"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_left_start"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_left_end"));
            }

            // The height cap always applies here, with a type-specific maximum.
            CouponExpandedLayout layout = findViewById(ResUtils.getIdId("m4399_ope_coupon_new_fl"));
            layout.setMaxHeight(ResUtils.getDimenId(data.getType == 1 ?
                    "m4399_ope_coupon_new_auto_max_height" : "m4399_ope_coupon_new_max_height"));

            GridView listView = findViewById(ResUtils.getIdId("m4399_ope_coupon_new_gv_list"));
            // More than two coupons switches to the compact item layout and three columns; for
            // example, 3 coupons fill exactly one row.
            boolean isShop = data.coupons.size() > 2;

            ListItemAdapter<ManualCouponData.CouponItem> adapter;
            // Type 1 keeps the base holder's default look; other types use ManualCouponItem's
            // manual backgrounds.
            if (data.getType == 1) {
                adapter =
                        new ListItemAdapter<>(listView, data.coupons, CouponItemHolder.class,
                                ResUtils.getLayoutId(
                                        isShop ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item"));
            } else {
                adapter =
                        new ListItemAdapter<>(listView, data.coupons, ManualCouponItem.class,
                                ResUtils.getLayoutId(
                                        isShop ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item"));
            }
            if (isShop) {
                listView.setNumColumns(3);
            }

            listView.setAdapter(adapter);

            if (data.getType != 1) {
                // For non-type-1 dialogs, only counts 1 and 3 centre the grid. The cast requires
                // the grid's parent to be a FrameLayout.
                if (data.coupons.size() == 1 || data.coupons.size() == 3) {
                    FrameLayout.LayoutParams lp =
                            (FrameLayout.LayoutParams) listView.getLayoutParams();
                    lp.gravity = Gravity.CENTER;
                    listView.setLayoutParams(lp);
                }
            }


            // Event 174 is reported when the body is built, with the ordinary-coupon label.
            reportClick(174, data.buttonFunc,
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_report_ordinary")));
            // This marks the current dialog kind as 3.
            CouponManager.getInstance().setCouponType(3);
        }
    }

    /**
     * The two item layouts differ in which background view they contain. bindItem styles quotaBg
     * with itemRight when present, otherwise quotaBgTop with name, and changes nothing when
     * neither exists.
     */
    private static class ManualCouponItem extends CouponItemHolder {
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
                        "m4399_ope_coupon_layer_manual_content_bg_left_yellow")));
                itemRight.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_manual_content_bg_right")));
            } else if (quotaBgTop != null) {
                quotaBgTop.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_manual_content_bg_top_white")));
                name.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId(
                        "m4399_ope_coupon_layer_manual_content_bg_bottom")));
            }

        }
    }

    //------ ↑ 手动领取券弹窗 ↑ -------------------------------------------------------------------
}
