/*
 * Holds the parsed response of the status follow-up request. It carries VIP info, an activity
 * entry, a coupon box and up to two coupon lists, each list with its title. isSuccess accepts only
 * responses with code 200 and a non-empty result, and parse then fills the nested holders through
 * their fromJson methods. hasCoupons looks at coupon content only. hasVisibleItems also counts the
 * VIP and activity sections.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusData implements ResponseParser {
    public VipInfo vipInfo = new VipInfo();
    public CouponBox couponBox = new CouponBox();
    public ActivityInfo2 activityInfo = new ActivityInfo2();
    public ArrayList<Coupon> coupons = new ArrayList<>();
    public ArrayList<Coupon> extraCoupons = new ArrayList<>();

    public String couponTitle = "";
    public String extraCouponTitle = "";

    public boolean hasCoupons() {
        // A null or empty buttonName counts as no coupon box, so a box without a button object is
        // ignored here.
        return !TextUtils.isEmpty(couponBox.buttonName)
                || coupons.size() > 0 || extraCoupons.size() > 0;
    }

    boolean hasVisibleItems() {
        return !TextUtils.isEmpty(couponBox.buttonName)
                || coupons.size() > 0 || extraCoupons.size() > 0
                || !activityInfo.missing || !vipInfo.vipMissing;
    }

    @Override
    public boolean isSuccess(int baseCode, JSONObject jsonObject) {
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(jsonObject);
    }

    @Override
    public void parse(JSONObject json) {
        vipInfo.fromJson(json.optJSONObject("vip"));
        activityInfo.fromJson(json.optJSONObject("activity"));
        couponBox.fromJson(json.optJSONObject("coupon_box"));

        JSONArray cateGories = json.optJSONArray("coupons");
        if (cateGories != null) {
            // Only the first two categories are used. Index 0 fills coupons and index 1 fills
            // extraCoupons, and any later entries are read but ignored.
            for (int i = 0; i < cateGories.length(); i++) {
                JSONObject items = cateGories.optJSONObject(i);
                if (items == null) {
                    // A null category ends the whole parse. For example, categories [A, null, B]
                    // fill only coupons from A, and extraCouponTitle stays "".
                    return;
                }

                if (i == 0) {
                    couponTitle = items.optString("title");
                    JSONArray allList = items.optJSONArray("coupons");
                    if (allList != null) {
                        for (int j = 0; j < allList.length(); j++) {
                            Coupon coupon = new Coupon();
                            // A null coupon object still adds a Coupon, with all its fields left
                            // at their defaults and no button.
                            coupon.fromJson(allList.optJSONObject(j));
                            coupons.add(coupon);
                        }
                    }
                } else if (i == 1) {
                    extraCouponTitle = items.optString("title");
                    JSONArray allList = items.optJSONArray("coupons");
                    if (allList != null) {
                        for (int j = 0; j < allList.length(); j++) {
                            Coupon coupon = new Coupon();
                            coupon.fromJson(allList.optJSONObject(j));
                            extraCoupons.add(coupon);
                        }
                    }
                }
            }
        }
    }

    public static class ActivityInfo2 {
        public String title;
        public String url;
        JSONObject enter;
        boolean missing;

        public void fromJson(JSONObject json) {
            if (json == null) {
                // This is the only place missing becomes true. A non-null object leaves it at its
                // previous value.
                this.missing = true;
                return;
            }

            title = json.optString("title");
            url = json.optString("url");
            enter = json.optJSONObject("enter");
        }
    }

    public static class VipInfo {
        public String title;
        public String content;
        public String text;
        public int score;
        public int nextScore;
        public int type;

        boolean vipMissing;

        public void fromJson(JSONObject json) {
            if (json == null) {
                this.vipMissing = true;
                return;
            }

            title = json.optString("title");
            content = json.optString("content");
            text = json.optString("text");
            score = json.optInt("score");
            nextScore = json.optInt("nextScore");
            type = json.optInt("type");
        }
    }

    static class CouponButton {
        String name;
        String func;
        boolean styled;

        private void fromJson(JSONObject json) {
            if (json == null) {
                return;
            }

            name = json.optString("name");
            func = json.optString("func");
            // styled is true when style is 0 or absent, and false for any other value.
            styled = json.optInt("style", 0) == 0;
        }

        /**
         * After a redeem the button turns into the plain "use" button, which leaves the page.
         */
        void markObtained() {
            styled = false;
            // The button keeps its name but loses its styling and switches to the exit action.
            func = "exit";
        }

        void useDefault() {
            // The label comes from the string resource, and the action exits without styling.
            name = ResUtils.getString2(ResUtils.findStringId("m4399_ope_coupon_use"));
            func = "exit";
            styled = false;
        }
    }

    static class Coupon {
        String id;
        String name;
        String quota;
        String minRecharge;
        String expireTime;
        String useTime;
        String limitGames;
        String status;

        CouponButton button;

        String iconTitle;
        int type;
        int iconType;


        private void fromJson(JSONObject json) {
            if (json == null) {
                return;
            }
            id = json.optString("id");
            name = json.optString("name");
            quota = json.optString("quota");
            minRecharge = json.optString("min_recharge");
            expireTime = json.optString("expire_time");
            useTime = json.optString("use_time");
            limitGames = json.optString("limit_games");
            status = json.optString("status");

            iconTitle = json.optString("icon_title");
            type = json.optInt("type");
            iconType = json.optInt("icon_type");

            button = new CouponButton();
            button.fromJson(json.optJSONObject("button"));
        }
    }

    static class CouponBox {
        /**
         * title starts as "" while the other fields stay null until a box is parsed. buttonName is
         * set only when the box has a button object.
         */
        String title = "";
        String quota;
        String minRecharge;
        String buttonName;

        private void fromJson(JSONObject json) {
            if (json == null) {
                return;
            }
            title = json.optString("title");
            quota = json.optString("quota");
            minRecharge = json.optString("min_recharge");

            JSONObject button = json.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
            }
        }
    }
}
