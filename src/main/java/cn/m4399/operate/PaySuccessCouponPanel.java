/*
 * Drives a payment page: it binds the channel list, order amounts, VIP info and a coupon entry
 * row, and shows one of two tip banners in a shared tip layout. show6 is the entry point; it
 * stores the expanded, read-only and listener state, then calls bindChannelList and refreshViews,
 * which redraws the order-dependent views from the current order. Coupon and channel changes come
 * back through dialog callbacks and list clicks. These update the order, set readOnly once the
 * user picks a coupon, and call refreshViews or refreshCoupons again; refreshCoupons chains two
 * asynchronous fetches before it picks which tip to show.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.AbsActivity;

public class PaySuccessCouponPanel extends PayPageHelper {
    /**
     * Whether the overflow channels are listed; set by show6 and by the expander click, and passed
     * on with each channel selection.
     */
    private boolean expanded;
    /**
     * True once the user picks a coupon in the selector, or when show6 gets readonly; while false,
     * a coupon list refresh replaces the order's coupon and the auto-selected tip may appear.
     */
    boolean readOnly;
    /**
     * True while the more-coupons tip is displayed; a coupon choice hides the tip layout only when
     * this is false.
     */
    boolean showingAutoTip;
    /**
     * Told of each coupon change: the first argument is true for the switch made in refreshCoupons
     * and false for a choice made in the selector.
     */
    ResultCallback2 listener;
    /**
     * Kept so only one selector is open at a time and so a channel click can dismiss it.
     */
    CouponSelectorDialog selectorDialog;
    /**
     * Kept so the coupon list dialog opened from the tip is not shown twice at once.
     */
    CouponListDialog couponDialog;

    private void updateOrderView(View parent) {
        final OrderModel order = getOrderInfo();
        // discount is the original amount minus the payable amount, for example 50 - 40 = 10.
        final int origin = order.origin.getMoney(), discount = origin - order.payableAmount();
        // The struck-through price, the discount text and the overflow row are filled only when
        // there is a discount and a coupon that fits within the original amount, or exceeds it
        // while readOnly is set; otherwise the overflow row is hidden.
        if (discount > 0 && null != order.getCoupon() && (order.getCoupon().quota <= origin
                || order.getCoupon().quota > origin && readOnly)) {
            final RechargeResponse.CouponInfo couponInfo = PayManager.getInstance().getWallet().getCouponTips();
            final TextView priceOrigin = (TextView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_origin"));
            priceOrigin.setText(couponInfo.moneyTips);
            Paint paintFlags = priceOrigin.getPaint();
            paintFlags.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // setFlags replaces the whole flag set, so after this call the paint has exactly
            // anti-aliasing and strikethrough.
            paintFlags.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_discount"))).setText(String.format(couponInfo.quotaTips, discount));
            // A coupon worth more than the order shows the unused part; for example quota 60 on an
            // origin of 50 shows 10.
            if (order.getCoupon().quota > origin) {
                parent.findViewById(ResUtils.getIdId("m4399_ope_pay_over_ll")).setVisibility(View.VISIBLE);
                ((TextView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_overflow")))
                        .setText(Html.fromHtml(String.format(couponInfo.overflowTips, order.getCoupon().quota - origin)));
            } else {
                parent.findViewById(ResUtils.getIdId("m4399_ope_pay_over_ll")).setVisibility(View.GONE);
            }
        } else {
            parent.findViewById(ResUtils.getIdId("m4399_ope_pay_over_ll")).setVisibility(View.GONE);
        }
        parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_money_container")).setVisibility(discount > 0 ? View.VISIBLE : View.GONE);
        final TextView orderPayable = (TextView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_payable_confirm"));
        orderPayable.setText(String.valueOf(order.payableAmount()));
        final TextView orderDiscount = (TextView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_order_discount_confirm"));
        if (discount > 0) {
            orderDiscount.setVisibility(View.VISIBLE);
            // The tag holds the text size saved before it was enlarged to 24 below, so a returning
            // discount restores the original size; if no size was saved yet the size is left
            // alone.
            if (orderPayable.getTag() instanceof Float) {
                orderPayable.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) orderPayable.getTag());
            }
            orderDiscount.setText(ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_pay_order_discount_short"), discount));
        } else {
            orderDiscount.setVisibility(View.GONE);
            // The original size is saved only once, so repeated calls without a discount don't
            // overwrite it with the enlarged size.
            if (orderPayable.getTag() == null) {
                orderPayable.setTag(orderPayable.getTextSize());
            }
            orderPayable.setTextSize(24);
        }
    }

    /**
     * The selector is given the coupon id the order holds when it opens, and the result is
     * compared with that id, so picking the same coupon again changes nothing.
     */
    private View.OnClickListener createCouponClickListener(final Activity activity, final View parent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final OrderModel order = getOrderInfo();
                if (null == order) {
                    return;
                }
                // A new selector is created only when none is showing, which stops repeated taps
                // from stacking dialogs.
                if (null == selectorDialog || !selectorDialog.isShowing()) {
                    EventReporter.report(51);
                    final String couponId = order.getCouponId();
                    selectorDialog = new CouponSelectorDialog(activity, couponId, readOnly, new ResultCallback<String>() {
                        @Override
                        public void onResult(Result<String> result) {
                            String selected = result.getData();
                            if (!TextUtils.equals(selected, couponId)) {
                                EventReporter.report(53);
                                order.setCouponId(selected);
                                // Marks the choice as the user's, so later list refreshes in
                                // refreshCoupons stop replacing it.
                                readOnly = true;
                                listener.onResult(false, selected);
                                refreshViews(activity, parent);
                                // Hides the tip after a manual choice unless the more-coupons tip
                                // is the one on screen.
                                if (!showingAutoTip) {
                                    showTipLayout(parent, View.GONE);
                                }
                            }
                        }
                    }, new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            // Whenever the selector reports through its second callback, coupons
                            // and the wallet are fetched again and the views and tip are rebuilt.
                            refreshCoupons(activity, parent);
                        }
                    });
                    selectorDialog.show();
                }
            }
        };
    }

    private void bindPaymentInfo(View parent) {
        // Binds the wallet's VIP info into parent through VipCardBinder.
        final RechargeResponse.VipInfo coupon = PayManager.getInstance().getWallet().getVipInfo();
        new VipCardBinder().bindVipLevel((ViewGroup) parent, coupon);
    }

    final void refreshCoupons(final Activity activity, final View parent) {
        final PayManager payManager = PayManager.getInstance();
        // Runs only when the order has an original amount. The amount is read once and reused for
        // the wallet refresh, so both requests use the same figure even if the order changes in
        // between.
        if (getOrderInfo() != null && getOrderInfo().origin != null) {
            final int currentAmount = getOrderInfo().origin.getMoney();
            payManager.getPayModel().fetchCoupons(currentAmount, new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    final OrderModel order = getOrderInfo();
                    // The order may be gone by the time the response arrives; nothing is updated
                    // then.
                    if (null == order) {
                        return;
                    }
                    // If coupon not selected by user, switch the coupon when list refreshed.
                    if (!readOnly) {
                        // The new coupon id is whatever getPayChannelId returns for the order's
                        // channel, and the listener gets true to mark the switch as automatic.
                        final String channel = PayManager.getInstance().getPayChannelId(order.getChannelId());
                        order.setCouponId(channel);
                        listener.onResult(true, channel);
                    }
                    refreshViews(activity, parent);
                    payManager.getWallet().refresh(currentAmount, new ResultCallback<RechargeResponse>() {
                        @Override
                        public void onResult(Result<RechargeResponse> result) {
                            // The second response is checked again for a missing order or channel
                            // before any tip is chosen.
                            if (getOrderInfo() == null || getOrderInfo().getChannel() == null) {
                                return;
                            }
                            // Tip priority: none for channels that don't take coupons, then the
                            // more-coupons tip, then the auto-selected tip while the coupon was
                            // not picked by the user, otherwise none.
                            if (getOrderInfo().getChannel().isCouponUnsupported()) {
                                showTipLayout(parent, View.GONE);
                            } else if (payManager.getWallet().hasMoreCoupons()) {
                                showMoreCouponTip(activity, parent);
                            } else if (!readOnly) {
                                showAutoSelectedTip(parent);
                            } else {
                                showTipLayout(parent, View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }

    final void showAutoSelectedTip(View parent) {
        final OrderModel order = getOrderInfo();
        final int origin = order.origin.getMoney();
        // && binds tighter than ||, so the tip appears when the order has a coupon and either the
        // coupon is present with a quota no larger than the original amount, or its quota exceeds
        // the original amount while readOnly is set.
        if (getOrderInfo().hasCoupon() && (null != order.getCoupon() && order.getCoupon().quota <= origin || order
                .getCoupon().quota > origin && readOnly)) {
            View tipLayout = showTipLayout(parent, View.VISIBLE);
            TextView tip = (TextView) parent.findViewById(ResUtils
                    .getIdId("m4399_ope_pay_success_coupon_tv_tip"));
            ImageView icon = (ImageView) parent.findViewById(ResUtils
                    .getIdId("m4399_ope_pay_success_coupon_iv_tip"));
            tip.setText(ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_auto_selected")));
            tip.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_pay_orange_ffa92d")));

            Drawable drawable = ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pay_finger_2"));
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tip.setCompoundDrawables(drawable, null, null, null);
            icon.setVisibility(View.GONE);
            // This tip is informational: a disabled layout does not deliver clicks to a listener
            // left by showMoreCouponTip, and showingAutoTip is cleared because the more-coupons
            // tip is no longer shown.
            tipLayout.setEnabled(false);
            showingAutoTip = false;
        }
    }

    /**
     * Coupon changes and channel changes both end here, so every order-dependent view is redrawn
     * from the current order in one pass.
     */
    final void refreshViews(Activity activity, View parent) {
        bindPaymentInfo(parent);
        fillOrderInfo(parent);
        updateOrderView(parent);
        bindCouponEntry(activity, parent);
    }

    /**
     * Shared by both tips: it sets visibility and returns the layout so callers can enable it or
     * attach a click listener.
     */
    final LinearLayout showTipLayout(View parent, int visibility) {
        LinearLayout tipLayout = (LinearLayout) parent.findViewById(ResUtils
                .getIdId("m4399_ope_pay_success_coupon_ll_tip"));
        tipLayout.setVisibility(visibility);
        return tipLayout;
    }

    /**
     * coupon is read only by style 1, so callers pass null for the other styles; a style outside
     * 1..5 changes only the text.
     */
    private void bindCouponItem(int style, Coupon coupon, View parent, String text) {
        View entry = parent.findViewById(ResUtils.getIdId(
                "m4399_ope_pay_success_coupon_ll_container"));
        TextView couponIcon = (TextView) parent.findViewById(ResUtils
                .getIdId("m4399_ope_pay_success_coupon_tv_icon"));
        TextView couponDesc = (TextView) parent.findViewById(ResUtils
                .getIdId("m4399_ope_pay_success_coupon_tv_desc"));
        TextView couponArrow = (TextView) parent.findViewById(ResUtils
                .getIdId("m4399_ope_pay_success_coupon_tv_arrow"));
        couponDesc.setText(text);
        switch (style) {
            // A coupon without icon title is selected.
            case 2: {
                entry.setEnabled(true);
                couponDesc.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_ffa92d")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.GONE);
            }
            break;
            // No coupon selected, but at least one is available.
            case 3: {
                entry.setEnabled(true);
                couponDesc.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_ffffff")));
                couponDesc.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_pay_coupon_tip_shape_icon"));
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.GONE);
            }
            break;
            // Coupons cannot be used, the entry is disabled.
            case 5: {
                entry.setEnabled(false);
                couponDesc.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_rec_color_disabled")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.GONE);
                couponIcon.setVisibility(View.GONE);
            }
            break;
            // A coupon with icon title is selected.
            case 1: {
                entry.setEnabled(true);
                couponDesc.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_ffa92d")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.VISIBLE);
                couponIcon.setText(coupon.iconTitle);
                // The VIP shape is the default; icon types 1, 3 and 9 use the plain coupon shape
                // instead.
                int iconId = ResUtils.getDrawableId("m4399_ope_pay_coupon_shape_icon_vip");
                if (coupon.iconType == 1
                        || coupon.iconType == 3
                        || coupon.iconType == 9) {
                    iconId = ResUtils.getDrawableId("m4399_ope_pay_coupon_shape_icon");
                }
                couponIcon.setBackgroundResource(iconId);
            }
            break;
            // No coupon selected and none available.
            case 4: {
                // Unlike style 5, the entry stays enabled here, so the selector can still be
                // opened.
                entry.setEnabled(true);
                couponDesc.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_rec_color_disabled")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.GONE);
            }
            break;
        }
    }

    private void bindCouponEntry(final Activity activity, View parent) {
        OrderModel order = getOrderInfo();
        // When isRechargeEnabled is true the entry is disabled and the method returns before
        // attaching the click listener; every other branch falls through to the listener at the
        // end.
        if (PayManager.getInstance().isRechargeEnabled()) {
            bindCouponItem(5, null, parent, ResUtils.getString2(ResUtils
                    .getStringId("m4399_ope_pay_coupon_disabled_bz_mode")));
            return;
        } else if (order.getChannel() != null && order.getChannel().isCouponUnsupported()) {
            // The listener is still attached below, but a disabled view does not deliver clicks.
            bindCouponItem(5, null, parent, ResUtils.getString2(ResUtils
                    .getStringId("m4399_ope_pay_coupon_money_unavailable")));
        } else {
            if (getSettings().hasCoupons()) {
                if (order.hasCoupon()) {
                    Coupon coupon = order.getCoupon();
                    // Style 1 is used only when the coupon has an icon title; either way the text
                    // shows the coupon's quota.
                    bindCouponItem(!TextUtils.isEmpty(coupon.iconTitle) ? 1 : 2, coupon, parent,
                            ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_pay_coupon_selected"), coupon.quota));
                } else {
                    // For example, a list size of 2 gives style 3 with 2 in the text, and a size
                    // of 0 gives style 4 with the none-available text.
                    int available = getPaymentList().size();
                    bindCouponItem(available > 0 ? 3 : 4, null, parent, available > 0 ? ResUtils
                            .getStringFormat(ResUtils.getStringId("m4399_ope_pay_coupon_available_fmt"), available) :
                            ResUtils.getString2(ResUtils.getStringId("m4399_ope_pay_coupon_none_available")));
                }
            } else {
                bindCouponItem(4, null, parent, ResUtils.getString2(ResUtils
                        .getStringId("m4399_ope_pay_coupon_none_available")));
            }
        }
        parent.findViewById(ResUtils.getIdId("m4399_ope_pay_success_coupon_ll_container"))
                .setOnClickListener(createCouponClickListener(activity, parent));
    }

    private void bindChannelList(final Activity activity, final View parent, KeyBooleanCallback callback) {
        final ChannelGroups channelGroups = new ChannelGroups(getOrderInfo().getChannelId());
        final ListView channelsList = (ListView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_channel_list"));
        // The list starts with the groups returned by collect(expanded); if the list is collapsed,
        // the expander appends the overflow items later.
        final ListItemAdapter<ChannelRank> adapter = new ListItemAdapter<>(channelsList, channelGroups
                .collect(expanded), PayChannelViewHolder.class, ResUtils.getLayoutId("m4399_ope_pay_channel_item"));
        channelsList.setAdapter(adapter);
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final ChannelRank channelRank = adapter.getItem(position);
                // Clicking the rank that already holds the current channel does nothing; otherwise
                // the row is checked and the rank's first leaf becomes the chosen channel.
                if (!channelRank.hasLeaf(getOrderInfo().getChannelId())) {
                    adapter.checkPosition(position);
                    onChannelSelected(activity, parent, channelRank.getFirstLeaf(), callback);
                    // Dismiss coupon selection.
                    if (selectorDialog != null && selectorDialog.isShowing()) {
                        selectorDialog.dismiss();
                    }
                }
            }
        });
        // The default rank is checked first, then the filter limits the rows to supported ranks.
        adapter.checkFirstMatching(new Predicate<ChannelRank>() {
            @Override
            public boolean test(ChannelRank channelRank) {
                return channelRank.defaultOne;
            }
        });
        adapter.setFilter(new Predicate<ChannelRank>() {
            @Override
            public boolean test(ChannelRank channelRank) {
                return channelRank.isSupported();
            }
        });

        TextView expander = (TextView) parent.findViewById(ResUtils.getIdId("m4399_ope_pay_channel_expander"));
        // The expander appears only when the list is collapsed and overflow items exist; either
        // way the list gets the same bottom padding, on expand or right away.
        if (!expanded && !channelGroups.overflowItems.isEmpty()) {
            bindClick(parent, ResUtils.getIdId("m4399_ope_pay_channel_expander"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    channelsList.setPadding(0, 0, 0, ResUtils.dpToPx(6));
                    adapter.addItems(channelGroups.overflowItems);
                    // Remembered so later channel selections report the expanded state to the
                    // callback.
                    expanded = true;
                }
            });
        } else {
            expander.setVisibility(View.GONE);
            channelsList.setPadding(0, 0, 0, ResUtils.dpToPx(6));
        }
    }

    private void onChannelSelected(Activity activity, View parent, String channelId, KeyBooleanCallback callback) {
        // The callback gets the chosen channel id and the current expanded flag before the views
        // are redrawn.
        callback.onResult(channelId, expanded);
        refreshViews(activity, parent);
        // Tip choice follows refreshCoupons, except that when no condition matches, the tip is
        // left as it was instead of hidden.
        if (getOrderInfo().getChannel().isCouponUnsupported()) {
            showTipLayout(parent, View.GONE);
        } else if (PayManager.getInstance().getWallet().hasMoreCoupons()) {
            showMoreCouponTip(activity, parent);
        } else if (!readOnly) {
            showAutoSelectedTip(parent);
        }
    }

    final void showMoreCouponTip(final Activity activity, final View parent) {
        // Hidden when isRechargeEnabled is true, matching the disabled coupon entry in that mode;
        // otherwise the tip is shown, enabled and filled with the quota of the wallet's delayed
        // coupon.
        if (PayManager.getInstance().isRechargeEnabled()) {
            showTipLayout(parent, View.GONE);
        } else {
            final View tipLayout = showTipLayout(parent, View.VISIBLE);
            showingAutoTip = true;
            tipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one list dialog is opened at a time; it gets the wallet's delayed
                    // coupon id and the URL from the server coupon config.
                    if (couponDialog == null || !couponDialog.isShowing()) {
                        couponDialog = new CouponListDialog(activity, SdkProvider.getInstance()
                                .getServerInfo().couponConfig.url, true, PayManager.getInstance()
                                .getWallet().getCouponTips().delayed.id, false);
                        couponDialog.show();
                        // Closing the list dialog reloads coupons and the wallet, so coupons
                        // received in it show up on this page.
                        couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refreshCoupons(activity, parent);
                            }
                        });
                        EventReporter.report(107);
                    }
                }
            });
            // Re-enabled because showAutoSelectedTip disables the same layout.
            tipLayout.setEnabled(true);

            TextView tip = (TextView) parent.findViewById(ResUtils
                    .getIdId("m4399_ope_pay_success_coupon_tv_tip"));
            ImageView icon = (ImageView) parent.findViewById(ResUtils
                    .getIdId("m4399_ope_pay_success_coupon_iv_tip"));
            tip.setText(ResUtils.getStringFormat(ResUtils
                            .getStringId("m4399_ope_coupon_more_receiver"),
                    PayManager.getInstance().getWallet().getCouponTips().delayed.quota));
            tip.setTextColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_ff5b45")));
            Drawable drawable = ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pay_finger_1"));
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tip.setCompoundDrawables(drawable, null, null, null);
            icon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show6(final AbsActivity activity, View parent, boolean expanded,
                      boolean readonly, KeyBooleanCallback callback, ResultCallback2 listener) {
        // The flags and listener are stored before any binding, because bindChannelList reads
        // expanded and refreshViews reads readOnly.
        this.expanded = expanded;
        this.readOnly = readonly;
        this.listener = listener;

        bindBackButton(activity, parent).setTitle(ResUtils.getStringId("m4399_ope_pay_action_4399"))
                .addTool(ResUtils.getLayoutId("m4399_ope_pay_faq_entry_short"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FaqFragment.open(activity);
                    }
                });
        bindChannelList(activity, parent, callback);
        refreshViews(activity, parent);
        // Both tips write to the same layout; when both conditions hold, the more-coupons tip is
        // applied last and replaces the auto-selected one.
        if (!getOrderInfo().getChannel().isCouponUnsupported()) {
            if (!readonly) {
                showAutoSelectedTip(parent);
            }
            if (PayManager.getInstance().getWallet().hasMoreCoupons()) {
                showMoreCouponTip(activity, parent);
            }
        }
    }
}
