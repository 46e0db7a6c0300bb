/*
 * Fills the state area of a pay-channel row based on the channel's rank. It shows a maintenance
 * note, a coupon- or amount-inapplicable note, the channel's own tag text, an empty-state layout
 * when the channel is the latest one used, or hides the area while keeping its space. Each show
 * method clears the layout, makes it visible and inflates one layout into it, so only the last
 * call's content remains.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

class PayChannelStateRenderer {

    private void showEmptyState(FrameLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);
        View.inflate(layout.getContext(),
                ResUtils.getLayoutId("m4399_ope_pay_channel_state_text_3"),
                layout);
    }

    private void showStateResource(FrameLayout layout, int id) {
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);
        TextView tv = View.inflate(layout.getContext(),
                ResUtils.getLayoutId("m4399_ope_pay_channel_state_text_1"), layout)
                .findViewById(ResUtils.getIdId("m4399_ope_pay_channel_label_text"));
        tv.setText(id);
    }

    private void showStateText(FrameLayout layout, String stateText) {
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);
        ((TextView) View.inflate(layout.getContext(),
                ResUtils.getLayoutId("m4399_ope_pay_channel_state_text_2"), layout)
                .findViewById(ResUtils.getIdId("m4399_ope_pay_channel_label_text")))
                .setText(stateText);
    }

    /**
     * True only when the first leaf is not a blocking code and the pay manager's item list is
     * non-empty.
     */
    private boolean hasCoupons(String firstLeaf) {
        PayManager pm = PayManager.getInstance();
        return !GameBoxErrorCodes.isBlockingCode(firstLeaf) && pm.getItemList().size() > 0;
    }

    void updateState(FrameLayout layout, ChannelRank channelRank) {
        // Show nothing if no other tags are available.
        boolean hasTag = true;
        // Top as default if this channel is latest.
        String firstLeaf = channelRank.getFirstLeaf();
        // Maintenance takes priority over every other state.
        if (channelRank.inMtState) {
            showStateResource(layout, ResUtils.getStringId("m4399_ope_pay_channel_state_maintained"));
        } else {
            boolean blocked = GameBoxErrorCodes.isBlockingCode(firstLeaf);
            // Supported channel: a blocking code shows coupon-inapplicable; otherwise a non-empty
            // tag is shown; otherwise the fallback applies.
            if (channelRank.isSupported()) {
                hasTag = false;
                if (blocked) {
                    showStateResource(layout, ResUtils.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
                    hasTag = true;
                }
                if (!hasTag && !TextUtils.isEmpty(channelRank.tag)) {
                    showStateText(layout, channelRank.tag);
                    hasTag = true;
                }
            } else {
                boolean useCoupon = hasCoupons(firstLeaf);
                OrderModel order = PayManager.getInstance().getSession();
                // Unsupported channel usable in the current order: with coupons, the fallback
                // applies; without, coupon-inapplicable. With no session or an unusable channel,
                // amount-inapplicable.
                if (order != null && order.isChannelUsable(firstLeaf)) {
                    if (!useCoupon) {
                        showStateResource(layout, ResUtils.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
                    } else {
                        hasTag = false;
                    }
                } else {
                    showStateResource(layout, ResUtils.getStringId("m4399_ope_pay_channel_state_money_inapplicable"));
                }
            }
        }

        if (!hasTag) {
            // Empty default; TextUtils.equals also treats two nulls as equal.
            String topMost = ChannelPref.getLatestChannel("");
            if (TextUtils.equals(topMost, firstLeaf)) {
                showEmptyState(layout);
            } else {
                // INVISIBLE rather than GONE, so the row keeps the area's space.
                layout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
