/*
 * Maps a pay channel id and level to a ChannelModel subclass, creates it by reflection and loads
 * it with the id. Level 0 uses the first-level table and any other level uses the second-level
 * one; an id missing from the chosen table gives null. Most first-level ids pay directly through
 * DefaultPayChannel. Ids 222 and 160 first open a second-level ChannelFragment, whose card channel
 * then pays through the same payWithChannel path.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.m4399.operate.CardPayFragment;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.PaySuccessCouponPanel;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class PayChannelFactory {
    /**
     * Ids 222 and 160 appear here with NextStepPayChannel and in SECOND_LEVEL_MAP with
     * CardPayChannel, so one order id resolves differently by level.
     */
    private static final ChannelClassMap FIRST_LEVEL_MAP = new ChannelClassMap()
            .put4("0", DefaultPayChannel.class)
            .put4("39", DefaultPayChannel.class)
            .put4("54", DefaultPayChannel.class)
            .put4("55", DefaultPayChannel.class)
            .put4("77", DefaultPayChannel.class)
            .put4("126", DefaultPayChannel.class)
            .put4("136", DefaultPayChannel.class)
            .put4("222", NextStepPayChannel.class)
            .put4("160", NextStepPayChannel.class);

    private static final ChannelClassMap SECOND_LEVEL_MAP = new ChannelClassMap()
            .put4("222", CardPayChannel.class)
            .put4("160", CardPayChannel.class);

    public static final int LEVEL_FIRST = 0;
    public static final int LEVEL_SECOND = 1;

    @Nullable
    public ChannelModel createChannel(String channelId, int level) {
        // Any level other than LEVEL_FIRST picks the second-level map, not only LEVEL_SECOND. For
        // example, createChannel("39", 1) finds no entry and returns null.
        ChannelClassMap classMap = (level == LEVEL_FIRST)
                ? FIRST_LEVEL_MAP
                : SECOND_LEVEL_MAP;
        // An unmapped id passes null to newInstance; loadChannel runs only when an instance comes
        // back.
        ChannelModel target = (ChannelModel) ReflectUtils.newInstance((Class) classMap.getOr(channelId, null));
        if (target != null) {
            target.loadChannel(channelId);
        }
        return target;
    }

    private static class ChannelClassMap
            extends JsonMap<String, Class<? extends ChannelModel>> {
        public ChannelClassMap put4(String key, Class<? extends ChannelModel> value) {
            super.putItem(key, value);
            return this;
        }
    }

    /**
     * Standard channel: the channel-fragment layout, a coupon panel as its view, the pay-now
     * label, and a confirm action that calls payWithChannel.
     */
    private static class DefaultPayChannel extends ChannelModel {
        public DefaultPayChannel() {
            this.layoutId = ResUtils.getLayoutId("m4399_ope_pay_channel_fragment");
            this.inflator = new PaySuccessCouponPanel();
            this.confirmText = ResUtils.getStringId("m4399_ope_pay_now");
            this.confirmAction = new ConfirmAction() {
                @Override
                public void confirm(AbsActivity activity, OrderModel payInfo,
                                    ResultCallback<PayStatus> resultCallback) {
                    DefaultPayChannel.this.payWithChannel(activity, payInfo, resultCallback);
                }
            };
        }

        /**
         * Shared by the subclasses; the channel-specific pay implementation from getPayImpl runs
         * only when checkBrokenState returns false.
         */
        protected final void payWithChannel(AbsActivity activity,
                                            OrderModel order,
                                            ResultCallback<PayStatus> resultCallback) {
            // Defend against broken state.
            if (!PayManager.getInstance().checkBrokenState(activity)) {
                // Pay with different channel here.
                getPayImpl().pay(activity, order, resultCallback);
            }
        }
    }

    /**
     * Opens the second-level {@link ChannelFragment} when confirmed.
     */
    private static class NextStepPayChannel extends DefaultPayChannel {
        public NextStepPayChannel() {
            this.confirmText = ResUtils.getStringId("m4399_ope_pay_next_step");
            this.confirmAction = new ChannelModel.ConfirmAction() {
                @Override
                public void confirm(AbsActivity activity, OrderModel payInfo,
                                    ResultCallback<PayStatus> resultCallback) {
                    Bundle arguments = new Bundle();
                    // Level 1 makes the new fragment's isReady build its channel from
                    // SECOND_LEVEL_MAP.
                    arguments.putInt(AbsPayFragment.fragmentLevelKey, PayChannelFactory.LEVEL_SECOND);

                    AbsFragment fragment = AbsFragment.create(ChannelFragment.class, arguments);
                    // If the fragment cannot be created, the payment is cancelled with a
                    // creation-error message instead of navigating.
                    if (fragment == null) {
                        PayManager.getInstance().cancelWithCode(activity,
                                ResUtils.getStringId("m4399_ope_pay_channel_create_error"));
                    } else {
                        activity.replaceFragment(fragment, true);
                    }
                }
            };
        }
    }

    /**
     * Card channel: its view object is also its confirm action, so the pay button and the card
     * form share one CardPayFragment, whose submitCardPay goes into payWithChannel.
     */
    private static class CardPayChannel extends DefaultPayChannel {

        public CardPayChannel() {
            this.layoutId = ResUtils.getLayoutId("m4399_ope_pay_card_fragment");
            this.inflator = new CardPayFragment() {
                @Override
                public void submitCardPay(AbsActivity activity, OrderModel payInfo,
                                          ResultCallback<PayStatus> resultCallback) {
                    CardPayChannel.this.payWithChannel(activity, payInfo, resultCallback);
                }
            };
            this.confirmText = ResUtils.getStringId("m4399_ope_pay_confirm");
            // The cast holds because inflator was just set to a CardPayFragment subclass.
            this.confirmAction = (CardPayFragment) inflator;
        }
    }
}
