/*
 * Parses the coupon popup response. isSuccess saves any connects object under a per-user key and
 * accepts only code 200 with a non-empty result. parse reads entries keyed "0", "1", ... and sends
 * each, by its type field, to the holder for VIP, manual, login reminder or info popups, plus an
 * optional hidden summary. PopupInfo and CouponItem are the shared shapes those holders read their
 * config and coupon list into.
 */
package cn.m4399.operate.coupon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.persist.EncryptedPrefs;

class CouponResponse implements ResponseParser {

    /**
     * These codes are also compared with CouponManager.getCouponType to choose the follow-up
     * popup.
     */
    static final int TYPE_CODE_2 = 2;
    static final int TYPE_CODE_3 = 3;
    static final int TYPE_CODE_4 = 4;
    static final int TYPE_CODE_5 = 5;

    LoginCouponDialogs.LoginReminderData gameBox;
    VipCouponDialogs.VipCouponData connectsInfo;
    ManualCouponDialogs.ManualCouponData firstPopup;
    ManualCouponDialogs.ManualCouponData secondPopup;
    CouponHelper.CouponInfo extraInfo;
    HiddenInfo hiddenInfo;

    /**
     * The key includes the current user's uid, so each user keeps a separate connects value; it
     * needs a user object.
     */
    static String connectsKey() {
        return "key_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        // Saved before the success check, so the value is stored even when the response is
        // rejected.
        JSONObject connects = response.optJSONObject("connects");
        if (connects != null) {
            EncryptedPrefs.writeString(connectsKey(), String.valueOf(connects));
        }

        return new JsonChecker().addEquals(200, "code")
                .addNonEmpty("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject response) {
        // Entries are looked up by index keys "0" to length()-1; missing or non-object keys are
        // skipped, so other keys only widen the range probed.
        for (int i = 0; i < response.length(); i++) {
            JSONObject info = response.optJSONObject(String.valueOf(i));
            if (info == null) {
                continue;
            }
            switch (info.optInt("type")) {
                case TYPE_CODE_2:
                    connectsInfo = new VipCouponDialogs.VipCouponData();
                    connectsInfo.parse2(info);
                    CouponManager.getInstance().increasePopupCount();
                    break;
                // The first type 3 entry fills firstPopup and every later one replaces
                // secondPopup; for the other types a later entry replaces an earlier one, and each
                // entry still counts as a popup.
                case TYPE_CODE_3:
                    if (firstPopup == null) {
                        firstPopup = new ManualCouponDialogs.ManualCouponData();
                        firstPopup.parse2(info);
                        CouponManager.getInstance().increasePopupCount();
                    } else {
                        secondPopup = new ManualCouponDialogs.ManualCouponData();
                        secondPopup.parse2(info);
                        CouponManager.getInstance().increasePopupCount();
                    }
                    break;
                case TYPE_CODE_4:
                    gameBox = new LoginCouponDialogs.LoginReminderData();
                    gameBox.parse2(info);
                    CouponManager.getInstance().increasePopupCount();
                    break;
                case TYPE_CODE_5:
                    extraInfo = new CouponHelper.CouponInfo();
                    extraInfo.parse2(info);
                    CouponManager.getInstance().increasePopupCount();
                    break;
                default:
                    break;
            }
        }
        JSONObject hidden = response.optJSONObject("hidden");
        if (hidden != null) {
            hiddenInfo = new HiddenInfo();
            hiddenInfo.parse4(hidden);
        }
    }

    static class HiddenInfo {
        int popupNum;
        int couponNum;
        JSONArray couponIds;
        JSONArray couponNames;

        /**
         * Missing counts read as 0 and missing arrays as null.
         */
        void parse4(JSONObject data) {
            popupNum = data.optInt("popup_num");
            couponNum = data.optInt("coupon_num");
            couponIds = data.optJSONArray("coupon_ids");
            couponNames = data.optJSONArray("coupon_names");
        }
    }

    /**
     * Common popup config: first button, whether a close button exists, use-button name, tips
     * block and coupon list; couponNames collects the coupon ids of all items for
     * CouponDialog.reportClick.
     */
    static class PopupInfo {
        List<String> couponNames = new ArrayList<>();
        ArrayList<CouponItem> coupons = new ArrayList<>();
        JSONObject config;
        String title;
        String buttonName;
        String buttonFunc;
        String buttonUrl;
        boolean hasCloseButton;
        String useButtonName;
        String tipsName;
        String tipsFunc;
        int getType;
        int btnType;
        String tipsUrl;
        String tipsCouponMoney;

        void parse2(JSONObject popupInfo) {
            this.config = popupInfo.optJSONObject("config");
            // Keeps only parity: 3 gives 1, 4 gives 0, and a negative odd value gives -1.
            this.getType = popupInfo.optInt("get_type") % 2;
            if (config != null) {
                this.title = config.optString("title");
                JSONArray buttons = config.optJSONArray("buttons");
                // Only the first entry of buttons, and later of buttons_use, is read.
                if (buttons != null && buttons.optJSONObject(0) != null) {
                    JSONObject btn = buttons.optJSONObject(0);
                    this.buttonName = btn.optString("name");
                    this.buttonFunc = btn.optString("func");
                    this.buttonUrl = btn.optString("url");
                }
                // Any btn_x object, whatever it holds, shows the close button.
                this.hasCloseButton = config.optJSONObject("btn_x") != null;
                this.btnType = config.optInt("btn_type");
                JSONArray buttonsUse = config.optJSONArray("buttons_use");
                if (buttonsUse != null && buttonsUse.optJSONObject(0) != null) {
                    JSONObject useButton = buttonsUse.optJSONObject(0);
                    this.useButtonName = useButton.optString("name");
                }
                JSONObject tips = config.optJSONObject("tips");
                if (tips != null) {
                    this.tipsName = tips.optString("name");
                    this.tipsFunc = tips.optString("func");
                    this.tipsUrl = tips.optString("url");
                }
                this.tipsCouponMoney = config.optString("tips_coupon_money");
            }
            JSONArray couponArray = popupInfo.optJSONArray("coupons");
            if (couponArray != null) {
                // Each item's coupon_ids strings are added to couponNames in order; an item
                // without coupon_ids is still added, but parsing returns there and later items are
                // not read.
                for (int i = 0; i < couponArray.length(); i++) {
                    CouponItem couponItem = new CouponItem();
                    couponItem.parse3(couponArray.optJSONObject(i));
                    coupons.add(couponItem);
                    if (coupons.get(i).couponIds == null) {
                        return;
                    }
                    for (int j = 0; j < coupons.get(i).couponIds.length(); j++) {
                        couponNames.add(coupons.get(i).couponIds.optString(j));
                    }
                }
            }
        }

        static class CouponItem {
            int status;
            String iconNum;
            String iconTitle;
            String button;
            int iconType;
            String name;
            int type;
            int quota;
            String expireTime;
            String checkFalseMsg;
            JSONArray couponIds;

            /**
             * Absent ints read as 0 and absent strings as empty, while couponIds stays null when
             * missing.
             */
            public void parse3(JSONObject item) {
                this.couponIds = item.optJSONArray("coupon_ids");
                this.type = item.optInt("type");
                this.quota = item.optInt("quota");
                this.name = item.optString("name");
                this.expireTime = item.optString("expire_time");
                this.iconType = item.optInt("icon_type");
                this.iconTitle = item.optString("icon_title");
                this.iconNum = item.optString("icon_num");
                this.button = item.optString("button");
                this.status = item.optInt("status");
                this.checkFalseMsg = item.optString("check_false_msg");
            }
        }
    }
}
