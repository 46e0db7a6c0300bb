package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * One pay channel of {@code pay_config.<code>}: its name, icon, tag, rank, maintenance flag and
 * the money range it accepts. Channels sort by currentRank, which starts at rank.
 */
public class PayChannel implements Comparable<PayChannel> {
    public final String id;
    public final String shortName;
    public final String iconUrl;
    public final String introduction;
    public final boolean inMaintenance;
    public final int rank;
    public int currentRank;

    private final int minMoney;
    private final int maxMoney;
    private final boolean moneyMode;
    private final boolean couponUnsupported;

    public PayChannel(String id, JSONObject item) {
        this.id = id;
        shortName = item.optString("name");
        iconUrl = item.optString("icon");
        introduction = item.optString("intro");
        inMaintenance = item.optInt("maintain") == 1;
        rank = item.optInt("rank");
        currentRank = rank;
        minMoney = item.optInt("min_money", 1);
        maxMoney = item.optInt("max_money", 50000);
        moneyMode = item.optInt("money_mode") == 1;
        couponUnsupported = item.optInt("coupon_disabled") == 1;
    }

    /**
     * A channel in money mode pays the order's amount as is; coupons don't lower it.
     */
    public boolean isAllowMoneyMode() {
        return moneyMode;
    }

    public boolean isCouponUnsupported() {
        return couponUnsupported;
    }

    public boolean isAllowedMoney(int money) {
        return money >= minMoney && money <= maxMoney;
    }

    /**
     * The amount this channel charges for the order: an order that may be overpaid is raised to
     * the channel's minimum.
     */
    public int toHandyAmount(int money, boolean supportExcess, boolean hasCommodity) {
        return supportExcess && money < minMoney ? minMoney : money;
    }

    public boolean isMoneyValid(int money, boolean supportExcess, boolean hasCommodity) {
        return isAllowedMoney(toHandyAmount(money, supportExcess, hasCommodity));
    }

    @Override
    public int compareTo(@NonNull PayChannel another) {
        return currentRank - another.currentRank;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel{id='" + id + "', name='" + shortName + "', rank=" + currentRank
                + ", maintain=" + inMaintenance + ", money=" + minMoney + ".." + maxMoney + '}';
    }
}
