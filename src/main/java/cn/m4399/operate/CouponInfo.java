/*
 * Holds one coupon's fields as public strings and ints, filled either from a JSON object through
 * the ResponseParser methods or with random values by createMock. isSuccess accepts a response
 * only when it holds a "result" object. parse then copies id, type, quota, min_recharge, name,
 * expire_time and tips, and leaves limitGames and status as they were. toString prints most fields
 * for logging.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.Random;

import org.json.JSONObject;

import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * 优惠券
 */
public class CouponInfo implements ResponseParser {
    // 优惠券ID
    public String couponId;
    // 优惠券类型
    public int type;
    // 优惠券名称
    public String name;
    // 优惠券优惠的金额
    public String quota;
    // 优惠券可使用的充值金额最低限额
    public String minRecharge;
    // 优惠券过期时间
    public String expireTime;
    // 优惠券限定的游戏
    public String limitGames;
    // 优惠券状态
    public int status;
    // 优惠券使用说明
    public String tips;

    /**
     * Builds a coupon with random type and amounts; each random draw uses a fresh Random instance.
     */
    public static CouponInfo createMock() {
        final CouponInfo couponInfo = new CouponInfo();
        // nextFloat lies in [0,1), so type 0 comes out about one time in five and type 1
        // otherwise.
        if (new Random().nextFloat() > 0.8) {
            couponInfo.type = 0;
        } else {
            couponInfo.type = 1;
        }
        couponInfo.couponId = String.valueOf(System.currentTimeMillis());
        final int quota = new Random().nextInt(10);
        couponInfo.quota = String.valueOf(quota);
        final int delta = new Random().nextInt(5);
        // quota is 0..9 and delta 0..4, so abs keeps the result in 0..9; for example quota 3 and
        // delta 4 give minRecharge 1.
        couponInfo.minRecharge = String.valueOf(Math.abs(quota - delta));
        couponInfo.name = couponInfo.quota + "元优惠券";
        // Expiry is ten seconds after now, formatted to a day, so it normally shows today's date.
        couponInfo.expireTime = StringUtils.formatDate(System.currentTimeMillis() + 10000, "yyyy-MM-dd");
        couponInfo.limitGames = "None";
        couponInfo.tips = "这是一张100000000元优惠券，但是需要充值20000000元才能使用";
        return couponInfo;
    }

    @Override
    public boolean isSuccess(int state, JSONObject data) {
        // The state argument is ignored; only the presence of a "result" object decides success.
        return data.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject data) {
        // Missing keys give empty strings and type 0; limitGames and status are not read here and
        // keep their previous values.
        couponId = data.optString("id");
        type = data.optInt("type");
        quota = data.optString("quota", "");
        minRecharge = data.optString("min_recharge");
        name = data.optString("name", "");
        expireTime = data.optString("expire_time", "");
        tips = data.optString("tips", "");
    }

    @NonNull
    @Override
    public String toString() {
        // type and tips are not part of this text.
        return "Coupon{" +
                "id='" + couponId + '\'' +
                ", name='" + name + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", limitGames='" + limitGames + '\'' +
                ", status=" + status +
                '}';
    }
}
