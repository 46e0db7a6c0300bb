/*
 * Parses the pay section of a config response into currency, order lifetime, support contacts and
 * page URLs. The channel list and a permission count come in separately from a PayConfigParser
 * through applyResponse. isSuccess checks through JsonChecker that both result and pay exist,
 * which parse relies on. getSortedChannels puts the most recently used channel first and orders
 * the rest by their own rank.
 */
package cn.m4399.operate;

import static cn.m4399.operate.support.ResUtils.getString2;
import static cn.m4399.operate.support.ResUtils.getStringId;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

/*支付配置：货币、订单有效期、客服信息及可用的支付渠道*/
public class PayConfig implements ResponseParser {

    public CurrencyInfo currency;

    /**
     * Read from pay_order_lifetime, falling back to 48 when the key is missing or not a number.
     */
    public int orderLifetime;

    public String gameUnion;

    public String customerTel;

    public String customerQq;

    public String faqUrl;

    /**
     * True only when virtual_recharge_switch is exactly 1; a missing key or any other value gives
     * false.
     */
    public boolean bzTestSwitched;

    public String bzTestUrl;

    public String couponSelectUrl;

    public String resultSuccessUrl;

    /* Not given by the pay config: a blank key. */
    public String signKey = "";

    /**
     * Copied from the PayConfigParser in applyResponse and zero until then.
     */
    int permNum;

    /**
     * Starts empty and is replaced wholesale by applyResponse; getSortedChannels sorts this same
     * list in place.
     */
    List<PayChannel> channels = new ArrayList<>();

    @Override
    public void parse(JSONObject response) {
        // Requires pay to be present: optJSONObject returns null for a missing key, and the reads
        // below would then throw a NullPointerException.
        JSONObject pays = response.optJSONObject("pay");

        // currency
        currency = new CurrencyInfo(pays);

        // pay_order_lifetime
        orderLifetime = pays.optInt("pay_order_lifetime", 48);

        // game_union
        gameUnion = pays.optString("game_union");

        // customer_tel
        customerTel = "";

        // customer_qq，缺省时使用资源中的客服 qq
        customerQq = pays.optString("customer_qq",
                getString2(getStringId("m4399_ope_pay_help_qq_value")));

        // common_problem_url
        faqUrl = pays.optString("common_problem_url");

        // virtual_recharge_switch
        // 0/1
        bzTestSwitched = pays.optInt("virtual_recharge_switch", 0) == 1;

        // virtual_recharge_url
        bzTestUrl = pays.optString("virtual_recharge_url");

        // coupon_select_url
        couponSelectUrl = pays.optString("coupon_select_url");

        // result_success_url
        resultSuccessUrl = pays.optString("result_success_url");
    }

    @Override
    public boolean isSuccess(int state, JSONObject response) {
        return new JsonChecker().addExists("result", "pay").check(response);
    }

    /**
     * Linear search for the first channel whose id equals the argument; returns null when none
     * matches, including for a null id.
     */
    public PayChannel findChannel(String id) {
        for (PayChannel channel : channels) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Sorts and returns the stored list itself, so every holder of this list sees the new order.
     */
    public List<PayChannel> getSortedChannels() {
        // 最近使用的渠道
        String preferId = ChannelPref.getLatestChannel(null);

        // 计算排序分值
        for (PayChannel channel : channels) {
            // 0：最近使用的渠道排在首位
            // 其余：使用渠道自身的排序值
            if (channel.id.equals(preferId)) {
                // With ranks 3, 1 and 2 and the rank-3 channel used last, the current ranks become
                // 0, 1 and 2, so that channel sorts first as long as the others rank above 0.
                channel.currentRank = 0;
            } else {
                channel.currentRank = channel.rank;
            }
        }

        // 按分值升序排序
        Collections.sort(channels);

        return channels;
    }

    /**
     * Keeps the parser's list by reference, so later sorting also reorders
     * configResponse.payConfigs.
     */
    public void applyResponse(PayConfigParser configResponse) {
        this.channels = configResponse.payConfigs;
        this.permNum = configResponse.permNum;
    }

    /**
     * Performs the same linear id search as findChannel and returns null when no channel matches.
     */
    public PayChannel getChannel(String id) {
        for (PayChannel channel : channels) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    public boolean isChannelListEmpty() {
        return channels.size() == 0;
    }

    public int getPermNum() {
        return permNum;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayConfig{" +
                "currency=" + currency +
                ", orderLifetime=" + orderLifetime +
                ", gameUnion='" + gameUnion + '\'' +
                ", customerTel='" + customerTel + '\'' +
                ", customerQQ='" + customerQq + '\'' +
                ", faqUrl='" + faqUrl + '\'' +
                ", bzTestSwitched=" + bzTestSwitched +
                ", bzTestUrl='" + bzTestUrl + '\'' +
                ", couponSelectUrl='" + couponSelectUrl + '\'' +
                ", resultSuccessUrl='" + resultSuccessUrl + '\'' +
                ", channelList.size=" + (channels == null ? 0 : channels.size()) +
                ", permNum=" + permNum +
                '}';
    }
}
