/*
 * Declares the package-private contract for an anti-addiction view. Most data callbacks pair a
 * payload with a map of extras. The remaining methods cover showing, hiding, cancelling,
 * readiness, loading and cancelable state, and report whether the view is active and which stage
 * it is at.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.Notice;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.PopupResponse;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyTipInfo;

import java.util.Map;

interface AntiView {
    void setLoading(boolean showLoading);

    boolean isActive();

    void onHide();

    void onStatusData(FaceVerifyInfo data, Map<String, Object> extras);

    void setCancelable(boolean cancelable);

    void onReady();

    void onEventData(FaceVerifyTipInfo data, Map<String, Object> extras);

    void onRefreshData(Notice notice, Map<String, Object> extras);

    void onResultData(NoticeInfo data, Map<String, Object> extras);

    void onActionData(PopupResponse data, Map<String, Object> extras);

    void onCancel();

    void onShow();

    int getStage();

    void onPopupData(PopupConfig data, Map<String, Object> extras);

    /**
     * Unlike the other data callbacks, this one also receives a countdown condition and a popup
     * count along with the notice and extras.
     */
    void onDelayedCheck(Notice data, Map<String, Object> extras, PopupConfig3.Countdown condition, int popupTimes);

    /**
     * Carries only the extras map, with no typed payload.
     */
    void onData(Map<String, Object> extras);

    void onNoticeData(LoginConfig data, Map<String, Object> extras);
}
