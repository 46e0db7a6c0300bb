/*
 * Delegates every call to a private DujiaActivityHelper built with the gift endpoint, so gifts
 * keep their own page map and enabled flag apart from the activity singleton. A gift opens only
 * after checkGiftCode found it.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * 独家礼包面板：与独家活动同一流程，查询的是礼包。
 */
class GiftManager {
    private static final GiftManager INSTANCE = new GiftManager();
    private final DujiaActivityHelper gifts = new DujiaActivityHelper("https://m.sdkapi.example/openapiv2/dujia-gift.html");

    static GiftManager getInstance() {
        return INSTANCE;
    }

    void checkGiftCode(String key, String giftCode, @Nullable OperateCallback callback) {
        gifts.checkActivityCode(key, giftCode, callback);
    }

    void openGift(Activity activity, String giftCode) {
        gifts.jumpToActivity(activity, giftCode);
    }

    boolean isGiftEnabled() {
        return gifts.isEnabled();
    }

    boolean hasGifts() {
        return gifts.hasActivities();
    }
}
