/*
 * Describes a purchase handed to the payment flow. Money and mark are fixed at construction, and
 * chained setters cover the commodity, passthrough data and the support-excess flag. The excess
 * flag starts from the global OperateConfig when one exists, so setSupportExcess overrides it for
 * one order. The defaults are an empty commodity and "{}" as passthrough.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * 业务订单
 */
public class Order {
    // order formats
    public static int MAX_LENGTH = 32;
    public static String CHARSET = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-";

    protected final int money;
    protected final String mark;
    protected String commodity = "";
    protected String passthrough = "{}";
    protected boolean supportExcess;

    /**
     * @param money 订单金额
     * @param mark 订单标记
     */
    public Order(int money, String mark) {
        this.money = money;
        this.mark = mark;

        OperateConfig config = OperateCenter.getInstance().getConfig();
        // Without a config the flag defaults to false.
        supportExcess = config != null && config.isSupportExcess();
    }

    /**
     * 订单商品描述信息
     *
     * @param commodity 订单商品描述信息
     * @return Order 当前Order
     */
    public Order setCommodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public String getCommodity() {
        return commodity;
    }

    /**
     * The check is false for null or empty. PayIndexRequest sends a subject only when it is true.
     */
    public boolean hasCommodity() {
        return !TextUtils.isEmpty(commodity);
    }

    public String getMark() {
        return mark;
    }

    public int getMoney() {
        return money;
    }

    /**
     * 透传数据
     *
     * @param passthrough 透传数据
     * @return Order 当前Order
     */
    public Order setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public String getPassthrough() {
        return passthrough;
    }

    /**
     * 设置是否支持金额超出限额部分
     *
     * @param supportExcess 是否支持金额超出限额部分的支付
     * @return Order  当前Order
     */
    public Order setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    /**
     * 是否支持金额超出限额部分
     *
     * @return boolean 是否支持金额超出限额部分的支付
     */
    public boolean isSupportExcess() {
        return supportExcess;
    }

    @Override
    @NonNull
    public String toString() {
        return "Order{" +
                    "mMoney=" + money +
                    ", mMark='" + mark + '\'' +
                    ", mCommodity='" + commodity + '\'' +
                    ", mPassthrough='" + passthrough + '\'' +
                    ", mSupportExcess=" + supportExcess +
                '}';
    }
}
