/*
 * Builds the page shown after a client payment ends, choosing a variant from the shared pay
 * manager's current status code and from whether its status tracker holds pending follow-up data.
 * Each variant fixes its layout id in the constructor, then fills that layout in bindStatus and
 * decides what goes on the title bar in applyTitleBar. The abnormal variants (still inquiring, or
 * FAQ) show order, tips and support contacts. The complex success variant adds coupon grids, a
 * coupon-box entry, a VIP card and a recommended activity. The static activityRef is set while the
 * coupon section binds and is read later by the coupon buttons' click handlers.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.HelpTelephone;
import cn.m4399.operate.OnFinishListener;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.RequestKeyBuilder;
import cn.m4399.operate.VipCardBinder;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.recharge.status.StatusData.Coupon;
import cn.m4399.operate.recharge.status.StatusData.CouponBox;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端支付结束页：展示支付结果、相关信息等
 */
class PayStatusFactory {
    /**
     * Single shared PayManager that every page reads for the current status, the status tracker,
     * the session and the submitter's tips.
     */
    private static final PayManager sdkManager = PayManager.getInstance();
    /**
     * Weak reference to the host activity, held for coupon button clicks that can arrive long
     * after binding. Every reader checks AppChecker.isActivityAlive before using it, so a finished
     * or collected activity is skipped. It is set in bindCouponSection before the coupon grids get
     * their adapters.
     */
    private static WeakReference<AbsActivity> activityRef;

    /**
     * State 0 (paid) leads to a native success page, state 2 means the order is still being
     * queried, and any other state leads to the FAQ page.
     */
    static PayStatusPage createStatusFragment(boolean ordered) {
        if (sdkManager.getCurrentStatus().code == 0) {
            // 已支付：有后续福利数据时展示完整成功页
            return sdkManager.getStatusTracker().hasPendingStatus() ? new SuccessComplexStatus() : new SuccessBasicStatus();
        } else if (sdkManager.getCurrentStatus().code == 2) {
            // 正在查单
            return new InquiringStatus();
        } else {
            // Any code other than 0 or 2, for example 1 or a negative code, gets the FAQ page.
            return new FaqStatus();
        }
    }

    /**
     * 等待支付结果查询中
     */
    static class InquiringStatus extends AbnormalStatus {
        /**
         * Guards against overlapping queries. It is set before the query starts and cleared only
         * in its completion callback, so a second call while a query is running returns at once.
         */
        private boolean inquiring;

        @Override
        void applyTitleBar(final AbsActivity activity, NavigationBar titleBar) {
            // Adds a title bar entry that replaces this page with the order history list.
            titleBar.addTool(ResUtils.getLayoutId("m4399_ope_pay_hitory_entry"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.replaceFragment(new HistoryFragment(), true);
                        }
                    });
        }

        /**
         * Shows a progress dialog and runs a pay status query. When the query completes, the
         * dialog is dismissed and the flag is cleared. onFinish2 is called only if the status has
         * left state 2, so the caller can rebuild the page for the new state. If the status is
         * still 2, this page stays and the user can query again. A broken pay manager makes the
         * call do nothing at all.
         */
        void queryPayResult(Activity activity, final OnFinishListener listener) {
            // 正在查单中，或当前无法查单
            if (inquiring || sdkManager.isBroken()) return;

            inquiring = true;
            final ProgressDialog progress =
                    ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_pay_inquiring"));
            // The callback ignores its code and message. The outcome is judged only by re-reading
            // the current status afterwards.
            new PayStatusChecks.PayStatusQueryAction().onComplete(new OperateCallback() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    // 查单完成
                    inquiring = false;
                    progress.dismiss();
                    if (sdkManager.getCurrentStatus().code != 2) {
                        listener.onFinish2();
                    }
                }
            });
        }
    }

    /**
     * FAQ page for failed or unknown states. It binds the full abnormal content first, then runs
     * an order query. When that query returns code 0, only the tips area is bound again, so tip
     * text brought by the refreshed order replaces what was shown at first.
     */
    private static class FaqStatus extends AbnormalStatus {
        @Override
        void bindStatus(final AbsActivity activity, final View view, OnFinishListener listener) {
            super.bindStatus(activity, view, listener);
            // This must follow super.bindStatus: the base bind fills the tips once, and this
            // asynchronous pass may overwrite them later.
            new PayStatusChecks.OrderQueryAction().onComplete(new OperateCallback() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    if (code == 0) {
                        bindTips(view);
                    }
                }
            });
        }

        @Override
        void applyTitleBar(final AbsActivity activity, NavigationBar titleBar) {
            // Adds a long FAQ entry to the title bar that opens the FAQ screen over the host
            // activity.
            titleBar.addTool(ResUtils.getLayoutId("m4399_ope_pay_faq_entry_long"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FaqFragment.open(activity);
                        }
                    });
        }
    }

    /**
     * Interim success page. It binds the title bar, schedules the VIP notice and spins a progress
     * circle. It then runs a status check and calls onFinish2 whatever the result code, leaving
     * the caller to pick the next page from the updated state.
     */
    private static class SuccessSketchStatus extends PayStatusPage {
        public SuccessSketchStatus() {
            statusCode = ResUtils.getLayoutId("m4399_ope_pay_status_success_fragment_sketch");
        }

        @Override
        void bindStatus(final AbsActivity activity, View view, final OnFinishListener listener) {
            bindTitleBar(activity, view);
            new VipNoticeManager().scheduleNotice(activity);

            ImageView spinner = view.findViewById(ResUtils.getIdId("m4399_progress_circle"));
            // The spinner colour comes from the SDK colour resource, so it follows the SDK theme
            // and not a hard-coded value.
            int color =
                    ResUtils.getColor(ResUtils.getColorId("m4399_color_progress"));
            ProgressAnimator.start(spinner, color, 0);

            new PayStatusChecks.StatusCheckAction().onComplete(new OperateCallback() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    listener.onFinish2();
                }
            });
        }

        @Override
        void applyTitleBar(AbsActivity activity, NavigationBar titleBar) {
            // Do nothing.
        }
    }

    /**
     * Grid cell for one Coupon. ListItemAdapter creates it from the class object; initViews caches
     * the cell's views once, and bindItem fills them for each position. Because a holder can be
     * reused for another coupon, each field is either set or hidden on every bind. The one
     * exception is the minimum-recharge text, which is left as it was when the value is empty.
     */
    private static class CouponItemHolder extends ItemHolder<Coupon> {
        private TextView iconView;
        private TextView moneyView;
        private TextView minRechargeView;
        private TextView nameView;
        private TextView operationView;
        private TextView periodView;
        private TextView rangeView;

        /**
         * Shows the coupon's button. The button is hidden when its name is empty. The styled flag
         * picks white text on the obtain background; otherwise the text is orange on the use
         * background. A click is dispatched on the button's func string.
         */
        private void bindOperation(final Coupon coupon) {
            String title = coupon.button.name;
            operationView.setText(title);
            operationView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            boolean couponObtainable = coupon.button.styled;
            String color = couponObtainable ? "m4399_ope_color_ffffff" : "m4399_ope_pay_orange_ffa92d";
            operationView.setTextColor(
                    ResUtils.getColor(ResUtils.getColorId(color)));
            int bgDrawable = couponObtainable ? ResUtils.getDrawableId("m4399_ope_ripple_pay_success_coupon_obtain")
                    : ResUtils.getDrawableId("m4399_ope_ripple_pay_success_coupon_use");
            operationView.setBackgroundResource(bgDrawable);
            operationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get_at_sdk redeems in place, get_at_gamebox opens the game box on this
                    // coupon, and exit backs out of the host. Any other func does nothing here.
                    // After the switch, every click is still reported with event 110.
                    switch (coupon.button.func) {
                        case "get_at_sdk":
                            // 领取
                            new StatusLoader().redeemCoupon(coupon.id, new ResultCallback<JsonResponse>() {
                                @Override
                                public void onResult(Result<JsonResponse> result) {
                                    // Both a successful transport and a code of 200 are needed.
                                    // Only then does the button change to the orange use style and
                                    // the coupon get marked obtained.
                                    if (result.isSuccess() && result.getCode() == 200) {
                                        operationView.setText(ResUtils.getStringId("m4399_ope_coupon_use"));
                                        operationView.setTextColor(ResUtils.getColor(
                                                ResUtils.getColorId("m4399_ope_pay_orange_ffa92d")));
                                        operationView.setBackgroundResource(
                                                ResUtils.getDrawableId("m4399_ope_ripple_pay_success_coupon_use"));
                                        coupon.button.markObtained();
                                    }
                                    // Code 11808 shows the server's HTML message in a confirm
                                    // dialog whose single button just dismisses it. Every other
                                    // result, a successful redeem included, shows the message as a
                                    // toast.
                                    if (result.getCode() == 11808) {
                                        AbsActivity host = activityRef.get();
                                        // The redeem result is asynchronous and the host may have
                                        // finished meanwhile, so the dialog is skipped when the
                                        // activity is no longer alive.
                                        if (!AppChecker.isActivityAlive(host)) return;
                                        ConfirmDialog confirm = new ConfirmDialog(host,
                                                new BaseDialog.Params()
                                                        .setMessage(Html.fromHtml(result.getMessage()))
                                                        .setPositiveButton(
                                                                ResUtils.getStringId("m4399_record_menu_introduce_btn"),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }));
                                        confirm.show();
                                    } else {
                                        UiHelper.showToastText(result.getMessage());
                                    }
                                }
                            });
                            break;
                        case "get_at_gamebox":
                            // 去游戏大厅
                            AbsActivity activity = activityRef.get();
                            if (AppChecker.isActivityAlive(activity)) {
                                // Opens the game box page for this coupon id. The trace key is
                                // built from two segments: the complex success page trace and the
                                // coupon use trace.
                                new GameBoxLauncher().coupon(coupon.id)
                                        .setTraceFrom(new RequestKeyBuilder()
                                                .appendSegment(ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_success_complex_trace")))
                                                .appendSegment(ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_use_trace"))))
                                        .showPage(activity);
                            }
                            break;
                        case "exit":
                            // 退出SDK
                            activity = activityRef.get();
                            if (AppChecker.isActivityAlive(activity)) {
                                // Leaves by simulating a back press on the host, so the host's own
                                // back handling decides what closes.
                                activity.onBackPressed();
                            }
                            break;
                    }

                    // 点击上报
                    reportCoupon(coupon);
                }
            });
        }

        /**
         * Reports a coupon button click as event 110. The type code maps to a label: 1 gives
         * single, 2 gives limited, and any other value gives universal. For example, type 7 is
         * reported as universal. The extension JSON also carries the button's func and name, the
         * game key, the SDK version and the current pay id. If building the JSON throws, the stack
         * trace is printed and no report is sent.
         */
        private void reportCoupon(Coupon coupon) {
            try {
                String type;
                switch (coupon.type) {
                    case 1:
                        type = ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_accumulated_report_single"));
                        break;
                    case 2:
                        type = ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_accumulated_report_limited"));
                        break;
                    default:
                        type = ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_accumulated_report_universal"));
                        break;
                }
                JSONObject ext = new JSONObject();
                ext.put("coupon_id", coupon.id);
                ext.put("coupon_name", coupon.name);
                ext.put("coupon_type", type);
                ext.put("coupon_action_func", coupon.button.func);
                ext.put("btn_type", coupon.button.name);
                ext.put("gamekey", SdkProvider.getInstance().getServerInfo().gameKey);
                ext.put("sdk_version", SdkProvider.getVersion());
                ext.put("orderid", PayManager.getInstance().getSession().getPayId());
                EventReporter.reportWithExtend(110, String.valueOf(ext));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the view ids once per holder; bindItem then only sets values on the cached
         * views.
         */
        @Override
        protected void initViews(View parent) {
            iconView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_icon"));
            moneyView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_money"));
            minRechargeView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_min_recharge"));
            nameView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_name"));
            operationView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_operation"));
            periodView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_period"));
            rangeView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_range"));
        }

        @Override
        protected void bindItem(int pos, Coupon coupon) {
            // icon
            int iconType = coupon.iconType;
            // Icon type 0 hides the icon. Types 1, 3 and 9 use the exclusive shape; every other
            // type uses the VIP shape. For example, type 5 shows a visible icon on the VIP
            // background.
            iconView.setVisibility(iconType == 0 ? View.GONE : View.VISIBLE);
            iconView.setText(coupon.iconTitle);
            int iconDrawable;
            switch (iconType) {
                case 1:
                case 3:
                case 9:
                    iconDrawable = ResUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive");
                    break;
                case 0:
                case 2:
                case 4:
                default:
                    iconDrawable = ResUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_vip");
                    break;
            }
            iconView.setBackgroundResource(iconDrawable);
            // quota
            moneyView.setText(coupon.quota);
            // min-recharge
            String min = coupon.minRecharge;
            // A value of "0" shows the no-threshold text. Any other value, such as "50", is
            // formatted into the condition string. An empty value leaves the view as it was.
            if (!TextUtils.isEmpty(min)) {
                String minDesc = "0".equals(min) ? ResUtils.getString(
                        ResUtils.getStringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_message_pay_success_condition"), min);
                minRechargeView.setText(minDesc);
            }
            // name
            if (TextUtils.isEmpty(coupon.name)) {
                // 占位
                nameView.setVisibility(View.INVISIBLE);
            } else {
                // The name is parsed as HTML, so server markup such as colour tags is rendered. An
                // empty name keeps its space with INVISIBLE so the cell keeps its layout.
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(Html.fromHtml(coupon.name));
            }
            // operation(领取)
            bindOperation(coupon);
            // period
            if (TextUtils.isEmpty(coupon.expireTime)) {
                // With no expiry time the period row is removed entirely (GONE), unlike the name,
                // which only hides.
                periodView.setVisibility(View.GONE);
            } else {
                periodView.setVisibility(View.VISIBLE);
                String period = ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_message_coupon_period"), coupon.expireTime);
                periodView.setText(period);
            }
            // range
            if (TextUtils.isEmpty(coupon.limitGames)) {
                // With no game limit the range row is removed. Otherwise the limit is formatted
                // into the range string.
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setVisibility(View.VISIBLE);
                String range = ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_message_coupon_range"), coupon.limitGames);
                rangeView.setText(range);
            }
        }
    }

    /**
     * Full success page. Through its parent it shows the basic success header, then binds the
     * coupon section, the VIP card and the recommended activity into the complex layout.
     */
    private static class SuccessComplexStatus extends SuccessBasicStatus {
        public SuccessComplexStatus() {
            statusCode = ResUtils.getLayoutId("m4399_ope_pay_status_success_fragment_complex");
        }

        /**
         * Binds the grid of coupons that can still be earned. Its paddings read visibilities that
         * other steps have already set: a 20dp left padding when the progress column is visible,
         * and a 12dp top padding when the continue title is visible. It must therefore run after
         * updateDivider. For example, with both coupon lists non-empty and a non-empty title, the
         * padding is 20dp left and 12dp top.
         */
        private void bindContinueCoupons(final View view, LinearLayout obtainProgress,
                                         LinearLayout continueTitleLayout, StatusData status) {
            TextView title = view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_title_continue"));
            title.setText(Html.fromHtml(status.extraCouponTitle));
            continueTitleLayout.setVisibility(TextUtils.isEmpty(status.extraCouponTitle) ?
                    View.GONE : View.VISIBLE);

            GridView couponsGrid =
                    view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_gv_continue"));
            ListItemAdapter adapter = new ListItemAdapter<>(
                    couponsGrid, status.extraCoupons, CouponItemHolder.class,
                    ResUtils.getLayoutId("m4399_ope_pay_status_success_coupon_item"));

            // The left padding is 20dp when the progress column is visible, otherwise 0. The top
            // padding is 12dp when the title container is visible.
            int gridViewLeftPadding = obtainProgress.getVisibility() == View.VISIBLE ?
                    ResUtils.dpToPx(20) : 0;
            int gridViewTopPadding = continueTitleLayout.getVisibility() == View.VISIBLE ?
                    ResUtils.dpToPx(12) : 0;
            couponsGrid.setPadding(gridViewLeftPadding, gridViewTopPadding, 0, 0);
            couponsGrid.setAdapter(adapter);
            couponsGrid.setVisibility(status.extraCoupons.size() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Binds the grid of coupons already obtained. The top padding is 12dp only when there is a
         * title. The bottom padding is 16dp only when an extra-coupon grid follows, keeping the
         * space between the two grids.
         */
        private void bindObtainedCoupons(View view, StatusData status,
                                         LinearLayout obtainedTitleLayout, TextView title) {
            title.setText(Html.fromHtml(status.couponTitle));
            obtainedTitleLayout.setVisibility(TextUtils.isEmpty(status.couponTitle) ?
                    View.GONE : View.VISIBLE);

            GridView couponsGrid =
                    view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_gv_obtained"));
            ListItemAdapter adapter = new ListItemAdapter<>(couponsGrid,
                    status.coupons, CouponItemHolder.class,
                    ResUtils.getLayoutId("m4399_ope_pay_status_success_coupon_item"));
            couponsGrid.setAdapter(adapter);

            couponsGrid.setVisibility(status.coupons.size() > 0 ? View.VISIBLE : View.GONE);
            int couponsTopPadding = TextUtils.isEmpty(status.couponTitle) ? 0 : ResUtils.dpToPx(12);
            int couponsBottomPadding = status.extraCoupons.size() > 0 ? ResUtils.dpToPx(16) : 0;
            couponsGrid.setPadding(0, couponsTopPadding, 0, couponsBottomPadding);
        }

        /**
         * Exposure report for one coupon shown on the page, sent as event 181. It uses the same
         * type labels as the click report but has no func field.
         */
        private void reportCoupon(Coupon coupon) {
            try {
                String type;
                switch (coupon.type) {
                    case 1:
                        type = ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_accumulated_report_single"));
                        break;
                    case 2:
                        type = ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_accumulated_report_limited"));
                        break;
                    default:
                        type = ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_accumulated_report_universal"));
                        break;
                }
                JSONObject ext = new JSONObject();
                ext.put("coupon_id", coupon.id);
                ext.put("coupon_name", coupon.name);
                ext.put("coupon_type", type);
                ext.put("btn_type", coupon.button.name);
                ext.put("gamekey", SdkProvider.getInstance().getServerInfo().gameKey);
                ext.put("sdk_version", SdkProvider.getVersion());
                ext.put("orderid", PayManager.getInstance().getSession().getPayId());
                EventReporter.reportWithExtend(181, String.valueOf(ext));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports every obtained coupon first, then every extra coupon, each as a separate event.
         */
        private void reportCoupons(StatusData status) {
            ArrayList<Coupon> couponList = status.coupons;
            ArrayList<Coupon> couponsExtraList = status.extraCoupons;
            if (couponList.size() <= 0 && couponsExtraList.size() <= 0) {
                return;
            }

            for (Coupon coupon : couponList) {
                reportCoupon(coupon);
            }

            for (Coupon coupon : couponsExtraList) {
                reportCoupon(coupon);
            }
        }

        /**
         * Shows the progress column only when both the obtained and the extra lists are non-empty.
         * Its bottom margin depends on the continue title's measured height, which is known only
         * after layout, so the margin is set in a posted runnable. For example, a title measuring
         * 120px with 14dp equal to 42px gives a 78px bottom margin.
         */
        private void updateDivider(StatusData status, LinearLayout obtainProgress, LinearLayout continueTitleLayout) {
            obtainProgress.setVisibility(status.coupons.size() == 0 || status.extraCoupons.size() == 0 ?
                    View.GONE : View.VISIBLE);
            // The cast requires the progress column to sit inside a LinearLayout; any other parent
            // throws ClassCastException here.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) obtainProgress.getLayoutParams();
            continueTitleLayout.post(new Runnable() {
                @Override
                public void run() {
                    params.setMargins(0,
                            ResUtils.dpToPx(6),
                            ResUtils.dpToPx(12),
                            continueTitleLayout.getMeasuredHeight() - ResUtils.dpToPx(14));
                    obtainProgress.requestLayout();
                }
            });
        }

        /**
         * The coupon-box entry appears only when both coupon lists are empty and the box has a
         * button name. It reuses the obtained-coupons title for the box title. A click opens the
         * game box with an empty coupon id and the same two-segment trace as the coupon buttons.
         * In every other case the entry is hidden.
         */
        private void bindObtainSection(final AbsActivity activity, View view,
                                       LinearLayout obtainedTitleLayout,
                                       StatusData status, TextView title) {
            RelativeLayout obtainLayout =
                    view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_rl_obtain"));
            if (status.coupons.size() <= 0 && status.extraCoupons.size() <= 0) {
                CouponBox couponBox = status.couponBox;
                // 没有可用的优惠卷，检查是否有宝箱可领
                if (!TextUtils.isEmpty(couponBox.buttonName)) {
                    title.setText(Html.fromHtml(couponBox.title));
                    obtainedTitleLayout.setVisibility(TextUtils.isEmpty(couponBox.title) ?
                            View.GONE : View.VISIBLE);

                    TextView moneyView = view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_money"));
                    TextView minRechargeView = view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_min_recharge"));
                    TextView obtainView = view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_obtain"));
                    // money
                    moneyView.setText(couponBox.quota);
                    // min-recharge
                    String min = couponBox.minRecharge;
                    if (!TextUtils.isEmpty(min)) {
                        // Same minimum-recharge rule as the grid cells: "0" shows no threshold,
                        // any other value is formatted, and an empty value leaves the view
                        // unchanged.
                        String minDesc = "0".equals(min) ? ResUtils.getString(
                                ResUtils.getStringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                                ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_message_pay_success_condition"), min);
                        minRechargeView.setText(minDesc);
                    }
                    obtainView.setText(couponBox.buttonName);
                    obtainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new GameBoxLauncher().setTraceFrom(new RequestKeyBuilder()
                                    .appendSegment(ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_success_complex_trace")))
                                    .appendSegment(ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_use_trace"))))
                                    .coupon("")
                                    .showPage(activity);
                        }
                    });
                } else {
                    obtainLayout.setVisibility(View.GONE);
                }
            } else {
                // 已获得优惠卷，不显示领取宝箱
                obtainLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Binds the VIP card into the page root; the binder finds its own views inside that root.
         */
        private void applyLayoutStyle(View view) {
            new VipCardBinder().bindVipCard((ViewGroup) view);
        }

        /**
         * Shows the recommended activity unless the status marks it missing. A click on the image
         * parses the activity's enter data into an action config, executes it against the host and
         * reports event 111. The image is loaded from the activity URL and rounded: 4dp corners in
         * landscape, 8dp in portrait.
         */
        private void bindRecommendActivities(final AbsActivity activity, View view) {
            StatusData.ActivityInfo2 activityInfo = sdkManager.getStatusTracker().getStatus()
                    .activityInfo;
            if (activityInfo.missing) return;

            LinearLayout container = view.findViewById(
                    ResUtils.getIdId("m4399_ope_pay_recommend_activities_ll"));
            container.setVisibility(View.VISIBLE);
            RadioButton title = view.findViewById(
                    ResUtils.getIdId("m4399_ope_pay_recommend_activities_title"));
            title.setText(Html.fromHtml(activityInfo.title));
            NetworkImageView image = view.findViewById(
                    ResUtils.getIdId("m4399_ope_pay_recommend_activities_iv"));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
                    config.parse(activityInfo.enter);
                    ActionLauncher.execute(activity, config);
                    EventReporter.report(111);
                }
            });
            NetworkImageLoader.getDefault()
                    .setUrl(activityInfo.url)
                    .setTransformers(new NetworkImageLoader.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable origin) {
                            Bitmap bmp = origin.getBitmap();
                            // Wraps the downloaded bitmap in a rounded drawable. Anti-aliasing and
                            // dithering smooth the curved edges.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                                    ResUtils.getResources(), bmp);
                            drawable.setCornerRadius(ResUtils.dpToPx(
                                    OperateCenter.getInstance().getConfig().isLandscape() ? 4 : 8));
                            drawable.setAntiAlias(true);
                            drawable.setDither(true);
                            return drawable;
                        }
                    })
                    .into(image);
        }

        /**
         * Binds the coupon area in a fixed order: obtained grid, divider, continue grid, exposure
         * reports, box entry. updateDivider must come before bindContinueCoupons, whose padding
         * reads the progress column's visibility. Finally the whole area is shown or hidden
         * according to status.hasCoupons(), whatever the steps above did.
         */
        private void bindCouponSection(AbsActivity activity, View view) {
            StatusData status = sdkManager.getStatusTracker().getStatus();

            TextView obtainedTitle = view.findViewById(
                    ResUtils.getIdId("m4399_ope_pay_success_coupon_tv_title_obtained"));
            LinearLayout obtainProgress =
                    view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_ll_progress"));
            LinearLayout obtainedTitleLayout =
                    view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            LinearLayout continueTitleLayout =
                    view.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_ll_continue_title_container"));

            // Set before any grid is bound, so the coupon buttons' click handlers find the current
            // host.
            activityRef = new WeakReference<>(activity);
            bindObtainedCoupons(view, status, obtainedTitleLayout, obtainedTitle);
            updateDivider(status, obtainProgress, continueTitleLayout);
            bindContinueCoupons(view, obtainProgress, continueTitleLayout, status);
            reportCoupons(status);
            bindObtainSection(activity, view, obtainedTitleLayout, status, obtainedTitle);

            View couponSection = view.findViewById(
                    ResUtils.getIdId("m4399_ope_pay_success_coupon_ll_parent"));
            couponSection.setVisibility(status.hasCoupons() ? View.VISIBLE : View.GONE);
        }

        /**
         * The parent's bind runs first and sets the basic header. The complex sections are then
         * bound onto the same view.
         */
        @Override
        void bindStatus(AbsActivity activity, View view, OnFinishListener listener) {
            super.bindStatus(activity, view, listener);
            // VIP 公告放在这里
            new VipNoticeManager().scheduleNotice(activity);

            bindCouponSection(activity, view);
            applyLayoutStyle(view);
            bindRecommendActivities(activity, view);
        }
    }

    /**
     * Plain success page: after the base bind it schedules the VIP notice and binds the header,
     * and it leaves the title bar unchanged.
     */
    private static class SuccessBasicStatus extends PayStatusPage {
        public SuccessBasicStatus() {
            statusCode = ResUtils.getLayoutId("m4399_ope_pay_status_success_fragment_basic");
        }

        @Override
        void bindStatus(AbsActivity activity, View view, OnFinishListener listener) {
            super.bindStatus(activity, view, listener);
            // VIP 公告放在这里
            new VipNoticeManager().scheduleNotice(activity);

            bindHeader(view);
        }

        @Override
        void applyTitleBar(AbsActivity activity, NavigationBar titleBar) {
            // Do nothing.
        }
    }

    /**
     * 支付状态异常页：展示订单信息、提示与客服联系方式
     */
    private abstract static class AbnormalStatus extends PayStatusPage {
        /**
         * Inquiring and FAQ pages share this abnormal layout and differ only in their title bar
         * entry and in follow-up queries.
         */
        public AbnormalStatus() {
            statusCode = ResUtils.getLayoutId("m4399_ope_pay_status_abnormal_fragment");
        }

        /**
         * Fills the order block from the current session. With no session it returns and leaves
         * the layout defaults. An empty pay id hides the whole pay id row. The commodity line is
         * the order's price rendered as HTML.
         */
        private void bindOrderInfo(View parent) {
            OrderModel order = getSession();
            if (order == null) return;

            String payId = order.getPayId();
            TextView pidView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_status_order_pid"));
            if (!TextUtils.isEmpty(payId)) {
                pidView.setText(payId);
            } else {
                parent.findViewById(ResUtils.getIdId("m4399_ope_pay_pid_container"))
                        .setVisibility(View.GONE);
            }

            TextView payCommodity = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_commodity"));
            payCommodity.setText(order.createPrice().toHtml());
        }

        /**
         * Binds the support contacts from server info. The QQ title and number are each hidden
         * when no QQ contact exists; a tap on the number copies it to the clipboard and shows a
         * toast. The phone title and number follow the same rule for the tel contact.
         */
        private void bindContactInfo(final AbsActivity activity, final View parent) {
            TextView qqTitle = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_status_contact_qq_title"));
            if (SdkProvider.getInstance().getServerInfo().contacts.qq != null) {
                qqTitle.setText(SdkProvider.getInstance().getServerInfo().contacts.qq.title);
            } else {
                qqTitle.setVisibility(View.GONE);
            }
            final TextView qqView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_status_contact_qq"));
            if (SdkProvider.getInstance().getServerInfo().contacts.qq != null) {
                qqView.setText(SdkProvider.getInstance().getServerInfo().contacts.qq.number);
                qqView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringUtils.copyToClipboard(qqView.getText().toString());
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_copy_qq_success"));
                    }
                });
            } else {
                qqView.setVisibility(View.GONE);
            }

            TextView telTitle = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_status_contact_tel_title"));
            if (SdkProvider.getInstance().getServerInfo().contacts.tel != null) {
                telTitle.setText(SdkProvider.getInstance().getServerInfo().contacts.tel.title);
            } else {
                telTitle.setVisibility(View.GONE);
            }
            final TextView telView = parent.findViewById(ResUtils.getIdId("m4399_ope_pay_status_contact_tel"));
            if (SdkProvider.getInstance().getServerInfo().contacts.tel != null) {
                // The tel contact only decides whether the row shows. The number displayed and
                // dialled comes from HelpTelephone.
                telView.setText(HelpTelephone.getHelpTel());
                telView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelpTelephone.dialHelpTel(activity);
                    }
                });
            } else {
                telView.setVisibility(View.GONE);
            }
        }

        @Override
        void bindStatus(AbsActivity activity, View view, OnFinishListener listener) {
            super.bindStatus(activity, view, listener);

            bindHeader(view);
            bindOrderInfo(view);
            bindTips(view);
            bindContactInfo(activity, view);
        }

        /**
         * Chooses the tip text. Non-empty submitter tips win and are parsed as formatted HTML.
         * Next comes the pay status tip as plain text. With neither, the container is hidden. The
         * container is made visible first, so a later call, such as the FAQ page's refresh, can
         * show tips again after an earlier call hid them.
         */
        protected void bindTips(View view) {
            PayStatus status = getPayStatus();
            String statusTips = status.tip;
            String tips2 =
                    sdkManager.getSubmitter().getTipsText();

            String displayingTips;
            view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_tips_container")).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(tips2)) {
                displayingTips = tips2;
                TextView tipsView = view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_tips"));
                tipsView.setText(StringUtils.fromHtmlFormat(displayingTips));
            } else if (!TextUtils.isEmpty(statusTips)) {
                displayingTips = statusTips;
                TextView tipsView = view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_tips"));
                tipsView.setText(displayingTips);
            } else {
                // 没提示的话不显示
                view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_tips_container")).setVisibility(
                        View.GONE);
            }
        }
    }
}
