/*
 * When the coupon manager allows it, this decides whether to show the expiring-coupon reminder
 * dialog after login, or to go straight to the startup ad. showLoginCoupon reads a per-user "don't
 * remind" record of the form "<epoch seconds>_<days>". The dialog's dismiss writes that record
 * when the "don't remind" checkbox is selected. It also appends 4 to the not_reminding list in the
 * connects record. LoginReminderData supplies the title texts and day count from the popup config,
 * and ExpiringCouponItem restyles each grid cell with the expiring backgrounds and a gradient
 * expiry time.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StartupAdManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import org.json.JSONObject;

class LoginCouponDialogs {

    static void showLoginCoupon() {

        // When showing is not allowed, this returns before anything else, so neither the reminder
        // nor the startup ad is shown.
        if (!CouponManager.getInstance().shouldShow()) {
            return;
        }

        if (CouponManager.getInstance().getData().gameBox != null) {
            // The record is the one written in LoginReminderDialog.dismiss: seconds at the time of
            // the choice, an underscore, then the chosen number of days.
            String loginReminderInfo = EncryptedPrefs.readString(loginReminderKey(), "");

            if (!TextUtils.isEmpty(loginReminderInfo)) {
                String[] splits = loginReminderInfo.split("_");

                // The quiet period is over once elapsed seconds reach days × 86400; for
                // "1700000000_3" that is 259200 seconds after 1700000000. The 3600L makes the
                // product long arithmetic. A record with no underscore gives one split, fails the
                // length test and lands in the suppressing else branch.
                if (splits.length > 1 && ((System.currentTimeMillis() / 1000) - Long.parseLong(
                        splits[0])) >= Integer.parseInt(splits[1]) * 3600L * 24) {
                    // 不再提醒已过期.
                } else { // 不再提醒期内.
                    // Inside the quiet period the reminder is skipped and only the startup ad is
                    // shown.
                    StartupAdManager.showStartupAd(SdkProvider.getInstance().getActivity());
                    return;
                }
            }

            // The dialog is built from the gameBox popup data, which is already known to be
            // non-null here.
            LoginReminderDialog loginCouponDialog = new LoginReminderDialog(
                    SdkProvider.getInstance().getActivity(),
                    CouponManager.getInstance().getData().gameBox);
            // The ad and the unregister call wait for the dismissal, whichever control closed the
            // dialog, so the ad never appears over the reminder.
            loginCouponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    StartupAdManager.showStartupAd(SdkProvider.getInstance().getActivity());
                    CouponManager.getInstance().unregister();
                }
            });
            loginCouponDialog.show();
        } else {

            // With no reminder data, the flow goes straight to the ad and then unregisters.
            StartupAdManager.showStartupAd(SdkProvider.getInstance().getActivity());
            CouponManager.getInstance().unregister();
        }
    }

    /**
     * The key includes the user's uid, so each account on the device keeps its own "don't remind"
     * record.
     */
    static String loginReminderKey() {
        return String
                .format("%s_%s", "key_coupon_login_reminder", SdkProvider.getInstance().getUser().uid);
    }

    //------ ↓ 过期提醒弹窗 ↓ --------------------------------------------------------------------

    private static class LoginReminderDialog extends CouponDialog {
        /**
         * This is the parsed reminder popup, used for the texts, the coupon grid, the button
         * action and the day count written on dismiss.
         */
        private final LoginReminderData data;

        private LoginReminderDialog(Activity context,
                                    LoginReminderData data) {
            // Width and layout come from resources looked up by name.
            super(context, new BaseDialog.Params()
                    .setWidth(
                            ResUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setLayout(ResUtils.getLayoutId("m4399_ope_coupon_expiring_dialog")), data);
            this.data = data;
        }

        @Override
        public void dismiss() {
            // Every close path that calls dismiss passes through here. The checkbox state is the
            // image's selected flag, which the container click toggles.
            if (findViewById(ResUtils.getIdId("m4399_ope_id_coupon_select_not_tip")).isSelected()) {
                EventReporter.report(209);
                // For example, at 1700000000 seconds with notRemindingDays 3, this stores
                // "1700000000_3".
                String loginReminderInfo =
                        System.currentTimeMillis() / 1000 + "_" + data.notRemindingDays;
                EncryptedPrefs.writeString(loginReminderKey(), loginReminderInfo);
                // The connects record is only updated when one already exists, so the second read
                // below expects a non-empty value.
                if (!TextUtils.isEmpty(EncryptedPrefs.readString(CouponResponse.connectsKey(), ""))) {
                    try {
                        JSONObject connectsInfo = new JSONObject(EncryptedPrefs.readString(
                                CouponResponse.connectsKey(),
                                null));
                        // not_reminding is a comma-separated string. Empty becomes "4", and "2"
                        // becomes "2,4"; an existing "4" is not checked for, so it would become
                        // "4,4".
                        String notReminding = connectsInfo.optString("not_reminding");
                        connectsInfo.put("not_reminding",
                                (TextUtils.isEmpty(notReminding) ? 4 : notReminding + "," + 4));
                        EncryptedPrefs.writeString(CouponResponse.connectsKey(),
                                String.valueOf(connectsInfo));
                    } catch (Exception e) {
                        // A JSON failure is only printed, and the dialog still closes.
                        e.printStackTrace();
                    }
                }
            }
            // The record is written before super.dismiss, which fires the listener that shows the
            // startup ad.
            super.dismiss();
        }

        @Override
        protected void initViews() {
            // The get button closes the dialog first, then reports 178 and hands the first coupon,
            // or null for an empty list, to handleAction.
            bindClick(ResUtils.getIdId("m4399_ope_id_btn_coupon_get"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            reportClick(178, data.buttonFunc, "");
                            handleAction(data.coupons.size() == 0 ? null : data.coupons.get(0),
                                    data.buttonFunc, data.buttonUrl, true);
                        }
                    });
            bindClick(ResUtils.getIdId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    EventReporter.report(179);
                }
            });
            // Tapping anywhere in the container flips the check image; dismiss reads that flag.
            bindClick(ResUtils.getIdId("m4399_ope_id_coupon_select_container"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView ivSelect = findViewById(
                                    ResUtils.getIdId("m4399_ope_id_coupon_select_not_tip"));
                            ivSelect.setSelected(!ivSelect.isSelected());
                        }
                    });
            applyWidth();
        }

        @Override
        protected void initBody() {
            // The base body is filled first; these calls then set this dialog's own titles and
            // gradient over it.
            super.initBody();
            setText2(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_left"), data.titleLeft);
            setText2(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title_right"), data.titleRight);
            setTextGradient(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title"),
                    ResUtils.getColorId("m4399_ope_coupon_title_expire_start"),
                    ResUtils.getColorId("m4399_ope_coupon_title_expire_end"));

            setText2(ResUtils.getIdId("m4399_ope_id_coupon_no_reminding"), data.notRemindingText);

            GridView listView = findViewById(ResUtils.getIdId("m4399_ope_coupon_new_gv_list"));
            ListItemAdapter<LoginReminderData.CouponItem> adapter =
                    new ListItemAdapter<>(listView, data.coupons, ExpiringCouponItem.class,
                            ResUtils.getLayoutId("m4399_ope_coupon_new_item"));
            // With 1 coupon nothing changes. With 2, the select row moves 28dp down. With 3 or
            // more, the expanded layout's height is also capped.
            if (data.coupons.size() >= 2) {
                if (data.coupons.size() > 2) {
                    CouponExpandedLayout layout =
                            findViewById(ResUtils.getIdId("m4399_ope_coupon_expiring_el"));
                    layout.setMaxHeight(ResUtils.getDimenId("m4399_ope_coupon_expiring_max_height"));
                }

                LinearLayout selectContainer =
                        findViewById(ResUtils.getIdId("m4399_ope_id_coupon_select_container"));
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) selectContainer.getLayoutParams();
                lp.setMargins(0, ResUtils.dpToPx(28), 0, 0);
                selectContainer.setLayoutParams(lp);
            }
            listView.setAdapter(adapter);
            // Event 177 is reported with the button function when the body is built, before any
            // tap.
            reportClick(177, data.buttonFunc, "");
            // This marks the current dialog kind as 4, the same value dismiss appends to
            // not_reminding.
            CouponManager.getInstance().setCouponType(4);
        }
    }

    /**
     * Grid cell holder created by ListItemAdapter for each coupon. It replaces the base
     * backgrounds with the expiring ones, hides the description and shows the expiry time.
     */
    private static class ExpiringCouponItem extends CouponItemHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout itemRight;
        private TextView desc;
        private TextView expireDesc;

        @Override
        protected void initViews(View v) {
            super.initViews(v);
            quotaBg = v.findViewById(ResUtils.getIdId("m4399_ope_id_ll_coupon_quota_bg"));
            itemRight = v.findViewById(ResUtils.getIdId("m4399_ope_coupon_new_item_right"));
            desc = v.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_desc"));
            expireDesc = v.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_expire_desc"));
        }

        @Override
        protected void bindItem(int position, CouponResponse.PopupInfo.CouponItem item) {
            super.bindItem(position, item);
            quotaBg.setBackground(ResUtils.getDrawable2(
                    ResUtils.getDrawableId("m4399_ope_coupon_layer_expiring_content_bg_left")));
            itemRight.setBackground(ResUtils.getDrawable2(
                    ResUtils.getDrawableId("m4399_ope_coupon_layer_expiring_content_bg_right")));
            desc.setVisibility(View.GONE);
            expireDesc.setText(item.expireTime);
            applyExpireGradient(expireDesc);
        }

        /**
         * The gradient runs diagonally from (0,0) to (16dp,48dp). CLAMP keeps the end colour
         * beyond that box, so long text past 16dp is drawn in the end colour.
         */
        void applyExpireGradient(TextView textView) {
            if (textView == null) {
                return;
            }
            LinearGradient gradient =
                    new LinearGradient(0, 0, ResUtils.dpToPx(16), ResUtils.dpToPx(48),
                            ResUtils.getColor2(
                                    ResUtils.getColorId("m4399_ope_coupon_expire_time_start")),
                            ResUtils.getColor2(
                                    ResUtils.getColorId("m4399_ope_coupon_expire_time_end")),
                            Shader.TileMode.CLAMP);
            textView.getPaint().setShader(gradient);
            // Changing the paint's shader does not redraw the view by itself, so invalidate is
            // needed.
            textView.invalidate();
        }
    }

    /**
     * If config is absent, the texts stay null and notRemindingDays stays 0. A missing
     * not_reminding_days also yields 0 through optInt, so a stored "<now>_0" counts as expired at
     * the next check.
     */
    static class LoginReminderData extends CouponResponse.PopupInfo {
        String titleLeft;
        String titleRight;
        String notRemindingText;
        int notRemindingDays;

        @Override
        public void parse2(JSONObject info) {
            super.parse2(info);
            if (config != null) {
                titleLeft = config.optString("title_1");
                titleRight = config.optString("title_2");
                notRemindingText = config.optString("not_reminding");
                notRemindingDays = config.optInt("not_reminding_days");
            }
        }
    }

    //------ ↑ 过期提醒弹窗 ↑ --------------------------------------------------------------------
}
