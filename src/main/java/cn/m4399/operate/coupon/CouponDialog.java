/*
 * Shows a coupon popup built from a PopupInfo, fills its views from that data, and turns button
 * presses into actions and click reports. The dialog observes the user on construction and stops
 * in dismiss, so a user change closes it and drops the coupon event subscriber. handleAction sends
 * a button's func string to the host callback, a toast, a web page or a game box page. The web
 * page posts CouponEvent 2 when it opens and 1 when it closes, which gates the next popup.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.RequestKeyBuilder;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.xbus.XBus;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

class CouponDialog extends BaseDialog implements Observer {
    /**
     * Last payload built by reportClick; it is kept across calls and sent even when building a new
     * one throws.
     */
    private String reportJson;
    private final CouponResponse.PopupInfo couponInfo;

    /**
     * The owner activity is recorded because showWebDialog and the game box launches use
     * getOwnerActivity; the user observer added here is removed in dismiss.
     */
    CouponDialog(@NonNull Activity activity, Params params, CouponResponse.PopupInfo couponInfo) {
        super(activity, params.setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.couponInfo = couponInfo;
        setOwnerActivity(activity);
        SdkProvider.getInstance().addUserObserver(this);
    }

    /**
     * Closes any open user center first, then opens the url in a UserCenterDialog whose creation
     * posts event 2 (popups held back) and whose cancel restores the floating button and posts
     * event 1 (popups allowed again).
     */
    private void showWebDialog(String url) {
        //关闭之前的个人中心
        UserCenterHelper.sendCloseBroadcast(getOwnerActivity());
        new UserCenterDialog(getOwnerActivity(), url, "", false, false) {
            @Override
            public void cancel() {
                super.cancel();
                SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.USER_CENTER);
                XBus.getDefault().post(CouponEvent.obtain(1));
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                XBus.getDefault().post(CouponEvent.obtain(2));
            }

            @Override
            public void show() {
                super.show();
                // Hides the floating button 100 ms after showing, on the main thread; cancel shows
                // it again under the same USER_CENTER reason.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SdkProvider.getInstance().getFloatButton().hideFab(FabController.FabReason.USER_CENTER);
                    }
                }, 100);
            }
        }.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pairs with the registration in the constructor, so every dismiss path detaches the
        // dialog.
        SdkProvider.getInstance().removeUserObserver(this);
    }

    @Override
    protected void initViews() {
        bindClick(ResUtils.getIdId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                EventReporter.report(202);
            }
        });
        // Dismisses and then runs the tips func with getOrUseBtn false, so the host callback
        // shortcut in handleAction never applies here.
        bindClick(ResUtils.getIdId("m4399_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                EventReporter.report(175);
                handleAction(null, couponInfo.tipsFunc, couponInfo.tipsUrl, false);
            }
        });
        applyWidth();
    }

    @Override
    protected void initBody() {
        setText2(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(couponInfo.title));
        setText2(ResUtils.getIdId("m4399_ope_id_btn_coupon_new_get_desc"), couponInfo.tipsName);
        // With no tips amount the bottom icon is hidden, if the layout has it; otherwise it shows
        // the amount text.
        if (TextUtils.isEmpty(couponInfo.tipsCouponMoney)) {
            View viewIdBottom = findViewById(ResUtils.getIdId("m4399_ope_new_coupon_bottom_icon"));
            if (viewIdBottom != null)
                viewIdBottom.setVisibility(View.GONE);
        } else {
            setText2(ResUtils.getIdId("m4399_ope_new_coupon_bottom_icon"), couponInfo.tipsCouponMoney);
        }
        // Same condition as in handleAction and reportIdFor: when a host callback is set and the
        // server sent a use-button name, the main button becomes a use button that hands presses
        // to the callback.
        boolean needShowBtnUse = CouponManager.getInstance().getCallback() != null && !TextUtils.isEmpty(couponInfo.useButtonName);
        setText2(ResUtils.getIdId("m4399_ope_id_btn_coupon_get"), needShowBtnUse ? couponInfo.useButtonName : couponInfo.buttonName);
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_id_iv_coupon_close"), couponInfo.hasCloseButton);
    }

    /**
     * The vertical gradient runs from y 0 to the text size in pixels, and CLAMP keeps the end
     * colour below that. Both colours are resource ids resolved through ResUtils; a missing view
     * is ignored.
     */
    void setTextGradient(int viewId, int colorStart, int colorEnd) {
        TextView tv = findViewById(viewId);
        if (tv == null) {
            return;
        }
        float x = tv.getPaint().getTextSize();
        Shader shader = new LinearGradient(0, 0, 0, x,
                ResUtils.getColor2(colorStart), ResUtils.getColor2(colorEnd),
                Shader.TileMode.CLAMP);
        tv.getPaint().setShader(shader);
        tv.invalidate();

    }

    /**
     * pop_type and btn_type are added only when non-empty; btn_type is the string for
     * reportIdFor(func). couponNames holds coupon ids, joined without brackets: [a, b] becomes "a,
     * b" with coupon_num 2.
     */
    void reportClick(int eventId, String func, String couponType) {
        {
            try {
                JSONObject object = new JSONObject();
                if (!TextUtils.isEmpty(couponType)) {
                    object.put("pop_type", couponType);
                }
                if (!TextUtils.isEmpty(func)) {
                    object.put("btn_type", ResUtils.getString2(reportIdFor(func)));
                }
                if (couponInfo.couponNames != null && couponInfo.couponNames.size() > 0) {
                    object.put("coupons", String.valueOf(couponInfo.couponNames).replace("[", "").replace("]", ""));
                }
                object.put("coupon_num", couponInfo.couponNames.size());
                reportJson = object.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventReporter.reportWithExtend(eventId, reportJson);
        }
    }

    /**
     * A get or use press under the use-button condition only calls the host callback with
     * onResult(0, ""). Otherwise close_get shows a toast, the two close_to values open the
     * configured coupon pages, jump-to-post-coupon opens the game box coupon page with the item's
     * ids, or empty without an item, and any other func does nothing.
     */
    void handleAction(CouponResponse.PopupInfo.CouponItem couponItem, String func, String createUrl, boolean getOrUseBtn) {
        if (getOrUseBtn && CouponManager.getInstance().getCallback() != null && !TextUtils.isEmpty(couponInfo.useButtonName)) {
            CouponManager.getInstance().getCallback().onResult(0, "");
            return;
        }
        switch (func) {
            case "close_get":
                UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                break;
            case "close_to_mycoupon":
                showWebDialog(SdkProvider.getInstance().getServerInfo().couponConfig.url);
                break;
            case "close_to_coupon":
                showWebDialog(SdkProvider.getInstance().getServerInfo().couponConfig.newCouponUrl);
                break;
            case "jump-to-post-coupon":
                new GameBoxLauncher()
                        .coupon(couponItem != null ? String.valueOf(couponItem.couponIds) : "")
                        .setTraceFrom(new RequestKeyBuilder()
                                .appendSegment(ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_new_dialog_from")))
                                .appendSegment(ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_new_jump_to_from"))))
                        .showPage(getOwnerActivity());
                break;
            case "jump-to-game-box-activies":
                // The activity id is the url's last path segment without .html, so .../123.html
                // gives 123; that segment must be numeric.
                new GameBoxLauncher()
                        .activityDetail(Integer.parseInt(Uri.parse(createUrl).getLastPathSegment()
                                .replace(".html", "")), createUrl)
                        .showPage(getOwnerActivity());
                break;
            default:
        }
    }

    @Override
    public void update(Observable o, Object data) {
        // Any UserModel notification means a user change: the dialog closes and the coupon event
        // subscriber is dropped, so no follow-up popups are shown.
        if (data instanceof UserModel) {
            dismiss();
            CouponManager.getInstance().unregister();
        }
    }

    /**
     * Returns a string resource id. The use-button condition wins over func; the two close_to
     * values share one label, and any other func, close_get included, gets the get label.
     */
    int reportIdFor(String btnFunc) {
        if (CouponManager.getInstance().getCallback() != null && !TextUtils.isEmpty(couponInfo.useButtonName)) {
            return ResUtils.getStringId("m4399_ope_coupon_report_btn_use");
        }
        switch (btnFunc) {
            case "close_to_mycoupon":
            case "close_to_coupon":
                return ResUtils.getStringId("m4399_ope_coupon_report_btn_center");
            case "jump-to-post-coupon":
                return ResUtils.getStringId("m4399_ope_coupon_report_btn_box");
            case "jump-to-game-box-activies":
                return ResUtils.getStringId("m4399_ope_coupon_report_btn_h5");
            default:
                return ResUtils.getStringId("m4399_ope_coupon_report_btn_get");
        }
    }
}
