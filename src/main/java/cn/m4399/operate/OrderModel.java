/*
 * Models an order being paid: the original Order, the chosen channel, coupon, payable amount
 * (assign) and text inputs kept in extra. create picks SplitOrderModel when the order supports
 * excess payment and WholeOrderModel otherwise; the two differ in how channels and coupons are
 * checked and how the shown price is built. Channels and coupons are looked up by id through
 * PayManager on every call, so results follow the current account and pay store. setChannelId
 * recomputes assign and clears extra, so inputs are stored only after a channel is chosen.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public abstract class OrderModel {

    /**
     * Keys in extra for the card serial and cipher that CardPayHandler.preCheck reads.
     */
    public static final String KEY_SERIAL = "kastr";
    public static final String KEY_CIPHER = "kapwd";

    public final Map<String, String> extra = new HashMap<>();
    public final Order origin;
    public final OrderMatcher pricer;

    protected CurrencyInfo currency;
    protected String channelId;
    protected int assign; // 已选定的支付渠道需支付的金额
    private String couponId;
    private String payId;
    private String mark;

    /**
     * 记录创建时间。
     */
    private long createAt;

    public static OrderModel create(Order order) {
        return order.isSupportExcess() ?
                new SplitOrderModel(order) :
                new WholeOrderModel(order);
    }

    protected OrderModel(Order order) {
        origin = order;
        // The pricer starts from the order's money and mark; saveAssign later pushes the coupon
        // and payable amount into it.
        pricer = new OrderMatcher(order.getMoney(), order.getMark());
    }

    /**
     * Returns the text set by setMark. The int amount is read through getAssign.
     */
    public String getMark() {
        return mark;
    }

    public void saveAssign() {
        // Passes the current coupon id and payableAmount() to pricer.
        pricer.update(couponId, payableAmount());
    }

    public String getPayId() {
        return payId;
    }

    /**
     * @return 需要支付的金额
     */
    public int payableAmount() {
        // A coupon that applies to the order money makes the amount 0. A coupon that exists but
        // does not apply has its quota subtracted only when a channel is set and that channel is
        // not in money mode. For example, assign 100 and quota 20 give 80, or 100 in money mode or
        // with no channel.
        if (hasCoupon()) {
            if (isCouponApplied()) {
                return 0;
            }
            Coupon coupon = getCoupon();
            return getChannel() != null && !getChannel().isAllowMoneyMode() ? assign - coupon.quota : assign;
        }

        return assign;
    }

    protected abstract Commodity computeDefaultAmount();

    protected abstract Commodity computeAmount(Coupon coupon);

    public int getStatus() {
        return PayManager.getInstance().getCurrentStatus().code;
    }

    public boolean canPay() {
        return pricer.matchesResult(this);
    }

    public boolean canRefund() {
        return pricer.matchesOrder(this);
    }

    public int getAssign() {
        return assign;
    }

    /**
     * 暂存支付文本数据。
     *
     * @param key  key
     * @param text value
     */
    public OrderModel putExtra(String key, CharSequence text) {
        extra.put(key, String.valueOf(text));
        return this;
    }

    public void setAssign(int mark) {
        // Replaces the amount that setChannelId computed.
        this.assign = mark;
    }

    public void setCurrency(CurrencyInfo currency) {
        this.currency = currency;
    }

    public void setChannelId(String channelId) {
        // The channel id must exist in the account, because findChannel's result is used without a
        // null check. The amount comes from toHandyAmount for a blocking code or when no coupon
        // applies; otherwise assign is the order money. extra is cleared so inputs typed for an
        // earlier channel do not carry over.
        this.channelId = channelId;

        int amount = origin.getMoney();

        if (GameBoxErrorCodes.isBlockingCode(channelId) || !isCouponApplied()) {
            assign = findChannel(channelId).toHandyAmount(amount,
                    origin.isSupportExcess(), origin.hasCommodity());
        } else {
            assign = amount;
        }

        extra.clear();
    }

    public boolean isCouponUsable(int amount, Coupon coupon) {
        // The amount must reach minRecharge: with minRecharge 50, 30 is rejected and 50 accepted.
        return coupon != null && coupon.isAvailable() && amount >= coupon.minRecharge;
    }

    /**
     * @param couponId 优惠券 id
     */
    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    /**
     * 判断该优惠券对订单是否适用。
     *
     * @param coupon 优惠券
     * @return 是否可用
     */
    protected boolean isCouponAvailable(Coupon coupon) {
        return coupon != null && coupon.isApplicable(origin.getMoney());
    }

    public PayChannel getChannel() {
        return findChannel(channelId);
    }

    protected final PayChannel findChannel(String id) {
        return PayManager.getInstance().getAccount().getChannel(id);
    }

    protected final Coupon findCoupon(String couponId) {
        return PayManager.getInstance().getPayStore().findCoupon(couponId);
    }

    public String getChannelId() {
        return channelId;
    }

    public Coupon getCoupon() {
        return PayManager.getInstance().getPayStore().findCoupon(couponId);
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setPayId(String payId) {
        // createAt marks when the pay id was set and stays 0 until then.
        this.payId = payId;
        this.createAt = System.currentTimeMillis();
    }

    public long getCreateAt() {
        return createAt;
    }

    public boolean isChannelUsable(String channelId) {
        PayChannel channel = findChannel(channelId);
        return channel != null && isChannelValid(channel);
    }

    /**
     * 判断渠道的有效性。
     *
     * @param channel 支付渠道
     * @return 该渠道是否可用
     */
    public abstract boolean isChannelValid(PayChannel channel);

    public Commodity createPrice() {
        // No coupon found gives the default price; otherwise the subclass's coupon price is used.
        Coupon coupon = findCoupon(couponId);
        return coupon == null ? computeDefaultAmount() : computeAmount(coupon);
    }

    public boolean hasCoupon() {
        // Needs both a non-empty id and the coupon still present in the pay store.
        return !TextUtils.isEmpty(couponId) && getCoupon() != null;
    }

    public boolean isCouponApplied() {
        return isCouponAvailable(getCoupon());
    }

    public abstract boolean isAvailableFor(String channelId, Coupon coupon);

    @Override
    @NonNull
    public String toString() {
        return "OrderModel{" +
                "extra=" + extra +
                ", origin=" + origin +
                ", currency=" + currency +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", couponId='" + couponId + '\'' +
                ", payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + getStatus() +
                '}';
    }

    /**
     * Used when the order supports excess: the paid amount may exceed the order money, and the
     * excess is shown as extra text. currency must be set before a price is built.
     */
    private static class SplitOrderModel extends OrderModel {

        protected SplitOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isChannelValid(PayChannel channel) {
            return !channel.inMaintenance
                    && channel.isMoneyValid(origin.getMoney(), origin.isSupportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean isAvailableFor(String channelId, Coupon coupon) {
            PayChannel channel = findChannel(channelId);
            // Coupons work only on channels outside money mode, and the money left after the quota
            // must still be valid for the channel.
            if (channel != null && !channel.inMaintenance && !channel.isAllowMoneyMode()) {
                int money = origin.getMoney();
                boolean needSplit = origin.isSupportExcess();
                boolean isRestricted = origin.hasCommodity();

                return isCouponUsable(money, coupon) &&
                        channel.isMoneyValid(money - coupon.quota, needSplit, isRestricted);
            }

            return false;
        }

        @Override
        public Commodity computeDefaultAmount() {
            if (origin.hasCommodity()) {
                String price = origin.getCommodity();
                // Worked example: assign 120 with order money 100 gives excess 20, shown as 20
                // times currencyRate followed by currencyName.
                int excess = assign - origin.getMoney();
                if (excess > 0) {
                    return new Commodity(price)
                            .setExtra(excess * currency.currencyRate + currency.currencyName);
                }

                return new Commodity(price);
            } else {
                String price = assign * currency.currencyRate + currency.currencyName;
                return new Commodity(price);
            }
        }

        @Override
        public Commodity computeAmount(Coupon coupon) {
            if (origin.hasCommodity()) {
                String string = origin.getCommodity();
                return new Commodity(string);
            } else {
                // With a coupon, the price is built from the order money rather than assign.
                String price = origin.getMoney() * currency.currencyRate + currency.currencyName;
                return new Commodity(price);
            }
        }
    }

    /**
     * Used when excess is not supported: the channel must allow the exact order money.
     */
    private static class WholeOrderModel extends OrderModel {

        protected WholeOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isChannelValid(PayChannel channel) {
            return !channel.inMaintenance && channel.isAllowedMoney(origin.getMoney());
        }

        @Override
        public boolean isAvailableFor(String channelId, Coupon coupon) {
            PayChannel channel = findChannel(channelId);
            // The channel must accept the money after the quota, so an order of 100 with quota 20
            // needs 80 to be allowed.
            return channel != null && !channel.inMaintenance
                    && isCouponUsable(origin.getMoney(), coupon)
                    && !channel.isAllowMoneyMode()
                    && channel.isAllowedMoney(origin.getMoney() - coupon.quota);
        }

        @Override
        public Commodity computeDefaultAmount() {
            return origin.hasCommodity() ?
                    new Commodity(origin.getCommodity()) :
                    new Commodity(assign * currency.currencyRate + currency.currencyName);
        }

        @Override
        public Commodity computeAmount(Coupon coupon) {
            // A coupon does not change the shown price here.
            return computeDefaultAmount();
        }
    }
}
