/*
 * Parses a recharge response into coupon, VIP and gift sections. isSuccess ignores its code
 * argument and checks the body instead. parse then rebuilds all three sections from the same
 * object, so each call replaces the earlier ones. Each section reads its own keys, and missing
 * keys give "", 0 or null.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.status.StatusData;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeResponse implements ResponseParser {

    /**
     * 优惠券信息
     */
    CouponInfo couponInfo;
    /**
     * VIP 信息，包含 vipLevel
     */
    VipInfo vipInfo;

    /**
     * 礼包信息
     */
    GiftInfo giftInfo;


    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // The body's own code field must equal 200 and its result must be non-empty.
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(data);
    }

    @Override
    public void parse(JSONObject data) {
        // The three sections are independent and read from the same top-level object, so they can
        // be parsed in any order.
        couponInfo = new CouponInfo();
        couponInfo.parseJson(data);

        vipInfo = new VipInfo();
        vipInfo.parseJson(data);

        giftInfo = new GiftInfo();
        giftInfo.parseJson(data);
    }

    public static class CouponInfo {
        /**
         * 最优优惠券
         */
        public CouponItem best;
        /**
         * 延期优惠券
         */
        public CouponItem delayed;
        public String moneyTips;
        public String quotaTips;
        public String overflowTips;

        /**
         * best and delayed are always created, even when their JSON objects are absent, so callers
         * can read them without null checks; their fields then stay null and 0.
         */
        public void parseJson(JSONObject data) {
            best = new CouponItem();
            best.parseJson(data.optJSONObject("best"));

            delayed = new CouponItem();
            delayed.parseJson(data.optJSONObject("delayed"));

            moneyTips = data.optString("moneyTips");

            quotaTips = data.optString("quotaTips");

            overflowTips = data.optString("overflowTips");
        }

        public static class CouponItem {
            /**
             * 优惠券的 id
             */
            public String id;
            public String quota;
            String name;
            String minRecharge;
            String expireTime;
            String expire;
            String useTime;
            String limitGames;
            String status;
            String iconTitle;
            int useable;
            int type;
            int iconType;

            public void parseJson(JSONObject data) {
                // An absent section leaves the defaults, so the item reads as empty.
                if (data == null) {
                    return;
                }

                id = data.optString("id");
                name = data.optString("name");
                quota = data.optString("quota");
                minRecharge = data.optString("min_recharge");
                expireTime = data.optString("expire_time");
                expire = data.optString("expire");
                useTime = data.optString("use_time");
                limitGames = data.optString("limit_games");
                status = data.optString("status");
                iconTitle = data.optString("icon_title");
                // These read 0 when missing.
                useable = data.optInt("useable");
                type = data.optInt("type");
                iconType = data.optInt("icon_type");
            }
        }
    }

    public static class GiftInfo {
        /**
         * True only when "gift" holds at least one element.
         */
        boolean hasGift;
        String name;
        String intro;
        int id;

        String activityId;
        String activityName;
        String activityType;
        String activityTypeName;

        public void parseJson(JSONObject data) {
            JSONArray giftArray = data.optJSONArray("gift");
            if (giftArray == null || giftArray.length() == 0) {
                return;
            }

            // Only the first element is read; any further gifts are ignored.
            JSONObject gift = giftArray.optJSONObject(0);

            hasGift = true;
            name = gift.optString("name");
            intro = gift.optString("intro");
            id = gift.optInt("id");

            JSONObject activity = gift.optJSONObject("activity");
            // The activity fields stay null when the gift has no activity object.
            if (activity != null) {
                activityId = activity.optString("id");
                activityName = activity.optString("name");
                activityType = activity.optString("type");
                activityTypeName = activity.optString("type_name");
            }
        }
    }

    public static class VipInfo {
        /**
         * Kept as raw JSON from the top-level vip_channels key; null if missing.
         */
        JSONArray vipChannels;
        public String vipLevel;
        /**
         * 拼接好的 vip 等级字符串
         */
        String levelText;
        /**
         * 是否展示 vip 信息的开关
         */
        boolean show;
        /**
         * Vip 等级编码
         */
        int level;

        /**
         * 下一个 vip 等级
         */
        int nextLevel;
        /**
         * 升级到下一个等级需要的积分
         */
        int needScore;
        /**
         * 当前 vip 倍率
         */
        int rate;
        /**
         * 当前积分
         */
        int score;
        /**
         * 当前等级相关描述文字
         */
        String text;
        /**
         * 未达到 vip 相关描述文字
         */
        String noVipText;
        /**
         * 达到最大 vip 级别相关描述文字
         */
        String maxText;

        /**
         * Taken from vipInfo's upgradeText; upgradeFields comes from its singular upgradeField key
         * and stays raw JSON.
         */
        String upgradeText;
        JSONArray upgradeFields;
        /**
         * 每个充值等级的vip信息
         */
        JSONObject levels;
        /**
         * 是否最高级，0 不是，1 是最高级
         */
        boolean highest;

        /**
         * 中断时弹窗标题
         */
        String interruptTitle;
        /**
         * 中断时弹窗内容
         */
        String interruptContent;
        /**
         * 中断时弹窗详情
         */
        StatusData.VipInfo interruptDetail;
        /**
         * 中断时按钮1文案
         */
        String firstButton;
        /**
         * 中断时按钮2文案
         */
        String secondButton;
        /**
         * 中断时跳转链接文案
         */
        String linkName;
        /**
         * 中断时跳转链接的URL
         */
        String linkUrl;
        /**
         * Interrupt texts read from content_none, title_none and title_coupon.
         */
        String contentNone;
        String titleNone;
        String titleCoupon;
        /**
         * 是正常流程还是有中断
         */
        boolean normal = true;

        public void parseJson(JSONObject data) {
            vipLevel = data.optString("vipLevel");

            JSONObject vipInfo = data.optJSONObject("vipInfo");
            if (vipInfo != null) {
                level = vipInfo.optInt("level");
                // The level argument is an empty string when level is 0 or below (including a
                // missing key), otherwise the number itself, e.g. 3.
                levelText = ResUtils.getStringFormat(
                        ResUtils.getStringId("m4399_ope_pay_vip_info_level"),
                        level > 0 ? level : "");

                text = vipInfo.optString("text");
                nextLevel = vipInfo.optInt("nextLevel");
                needScore = vipInfo.optInt("needScore");
                score = vipInfo.optInt("score");
                rate = vipInfo.optInt("rate");
                // show and highest are true only for the value 1; other numbers or a missing key
                // give false.
                show = vipInfo.optInt("show") == 1;
                noVipText = vipInfo.optString("noVipText");
                maxText = vipInfo.optString("maxText");
                upgradeText = vipInfo.optString("upgradeText");
                upgradeFields = vipInfo.optJSONArray("upgradeField");
                levels = vipInfo.optJSONObject("levels");
                highest = vipInfo.optInt("highest", 0) == 1;
            }
            JSONObject interrupt = data.optJSONObject("interrupt");

            // An interrupt object marks the flow as interrupted, and otherwise normal keeps its
            // default true. content is read as a string for the popup text and, when it is an
            // object, also parsed into a StatusData.VipInfo.
            if (interrupt != null) {
                normal = false;
                interruptTitle = interrupt.optString("title");
                interruptContent = interrupt.optString("content");
                if (interrupt.optJSONObject("content") != null) {
                    interruptDetail = new StatusData.VipInfo();
                    interruptDetail.fromJson(interrupt.optJSONObject("content"));
                }
            }
            // Only the first two entries are read; a missing or non-object entry leaves that label
            // null.
            if (interrupt != null) {
                JSONArray interruptButtons = interrupt.optJSONArray("buttons");
                if (interruptButtons != null) {
                    JSONObject jsonObject = interruptButtons.optJSONObject(0);
                    if (jsonObject != null) {
                        firstButton = jsonObject.optString("name");
                    }
                    jsonObject = interruptButtons.optJSONObject(1);
                    if (jsonObject != null) {
                        secondButton = jsonObject.optString("name");
                    }
                }
            }
            if (interrupt != null) {
                JSONObject interruptLink = interrupt.optJSONObject("link");
                if (interruptLink != null) {
                    linkName = interruptLink.optString("name");
                    linkUrl = interruptLink.optString("url");
                }
                // These three strings are read whenever interrupt exists, with or without a link.
                contentNone = interrupt.optString("content_none");
                titleNone = interrupt.optString("title_none");
                titleCoupon = interrupt.optString("title_coupon");
            }
            // vip_channels sits at the top level, outside vipInfo, so it is set even when vipInfo
            // is absent.
            vipChannels = data.optJSONArray("vip_channels");
        }
    }
}
