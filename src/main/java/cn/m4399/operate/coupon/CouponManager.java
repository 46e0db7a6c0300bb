/*
 * Singleton holding the coupon popup state for the process: the parsed response, the current
 * coupon type, the show gate, the popup-shown flag, the host callback and a count of parsed
 * popups. requestPopup posts device parameters, the user state and the stored connects string. On
 * success it registers the event subscriber, stores the data, starts the VIP coupon flow and
 * reports the hidden summary; on failure it stores an empty response and shows the startup ad
 * instead.
 */
package cn.m4399.operate.coupon;

import java.util.HashMap;

import org.json.JSONObject;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.StartupAdManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * 优惠券管理类
 */
public class CouponManager {
    private static final String POPUP_URL = "https://m.sdk-api.example/openapiv2/gbcoupon-popup.html";
    private static final CouponManager INSTANCE = new CouponManager();
    /**
     * Only created by a successful requestPopup, which unregister relies on.
     */
    private CouponEventRegistry eventHandler;
    private CouponResponse data;
    private int couponType; // type: 2.VIP弹窗 3.手动领取 4.登录提醒 5.信息展示
    private boolean popupShown;
    /**
     * Cleared while a coupon web page is open and set again when it closes, through
     * CouponEventRegistry; shouldShow also needs a valid user.
     */
    private boolean canShow = true;
    private OperateCallback callback;
    /**
     * Incremented by CouponResponse.parse for each popup entry, then sent and reset by
     * reportHidden.
     */
    private int popupCount;

    public static CouponManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends event 180 with the popup count and the hidden summary, using 0 and "[]" when no hidden
     * block came. Nothing is sent when no popups were parsed, and the count is reset only after
     * the report goes out.
     */
    private void reportHidden() {
        if (popupCount <= 0) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("pop_num", popupCount);
            CouponResponse.HiddenInfo hiddenInfo = getData().hiddenInfo;
            object.put("hidden_popup_num", hiddenInfo == null ? 0 : hiddenInfo.popupNum);
            object.put("hidden_coupon_num", hiddenInfo == null ? 0 : hiddenInfo.couponNum);
            object.put("hidden_coupon_ids", hiddenInfo == null ? "[]" : hiddenInfo.couponIds);
            object.put("hidden_coupon_names", hiddenInfo == null ? "[]" : hiddenInfo.couponNames);
            EventReporter.reportWithExtend(180, object.toString());
            popupCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void increasePopupCount() {
        popupCount++;
    }

    void setCouponType(int couponType) {
        this.couponType = couponType;
    }

    public void setCallback(OperateCallback callback) {
        this.callback = callback;
    }

    public void setPopupShown(boolean popupShown) {
        this.popupShown = popupShown;
    }

    public String getConnectsKey() {
        return CouponResponse.connectsKey();
    }

    void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public boolean isPopupShown() {
        return popupShown;
    }

    OperateCallback getCallback() {
        return callback;
    }

    CouponResponse getData() {
        return data;
    }

    boolean shouldShow() {
        return canShow && SdkProvider.getInstance().isUserValid();
    }

    void requestPopup() {
        // 请求优惠券数据
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);

        // Sends back the connects value saved for this uid from an earlier response, or empty on
        // the first request.
        params.put("connects", EncryptedPrefs.readString(CouponResponse.connectsKey(), ""));

        Request.post().setUrl(POPUP_URL)
                .addBodyParams(params)
                .executeTyped(CouponResponse.class, new ResultCallback<CouponResponse>() {
                    @Override
                    public void onResult(Result<CouponResponse> response) {
                        if (response.isSuccess()) {
                            eventHandler = new CouponEventRegistry();
                            eventHandler.register();
                            data = response.getData();
                            VipCouponDialogs.showVipCoupon();
                            reportHidden();
                        } else {
                            data = new CouponResponse();
                            StartupAdManager.showStartupAd(SdkProvider.getInstance().getActivity());
                        }
                    }
                });
    }

    int getCouponType() {
        return couponType;
    }

    void unregister() {
        eventHandler.unregister();
    }
}
