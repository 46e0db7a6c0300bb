/*
 * Schedules and shows the VIP upgrade notice. scheduleNotice asks the label endpoint for a
 * comma-separated list of delays in seconds and posts refreshTask once per delay on a main-thread
 * handler. The static isShowing flag makes repeat calls return until the last delay has passed.
 * Each timed refresh turns allowConnects off and calls fetchNotice, which posts device params and
 * user state to the notice endpoint. On success it cancels the pending refreshes and opens a
 * VipUpgradeDialog, on the stored activity or, if that is gone, on the SDK's current activity.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.provider.SdkProvider;

public class VipNoticeManager {
    private static final String NOTICE_URL = "https://m.openapi.example/openapiv2/boxVip-notice.html";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decides whether fetchNotice sends the stored connects string and is handed to the dialog as
     * fromNotice; refreshTask sets it false and nothing in this class sets it back.
     */
    public boolean allowConnects = true;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Timed refreshes run with connects turned off, so the flag must be cleared before
            // fetchNotice reads it.
            allowConnects = false;
            fetchNotice();
        }
    };

    /**
     * Weak, so a pending notice does not keep the activity alive; fetchNotice clears it when it
     * falls back to the SDK activity.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Static guard: while set, scheduleNotice returns at once. It is cleared after the last cycle
     * delay elapses, or at once when the request fails or gives no cycle.
     */
    private static boolean isShowing;

    public void scheduleNotice(Activity activity) {
        if (isShowing) return;
        isShowing = true;
        activityRef = new WeakReference<>(activity);
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("key", "sdk_pay_vip_notice");
        Request.post().setUrl("https://m.openapi.example/openapiv2/label-index.html")
                .addBodyParams(params).executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.isSuccess() && !result.getData().getJson().optString("cycle").isEmpty()) {
                            // 按下发的周期（秒）定时拉取通知
                            String[] periods = result.getData().getJson().optString("cycle").split(",");
                            // Example: cycle "30,60" posts refreshTask at 30 s and 60 s and clears
                            // isShowing at 60 s; a successful fetch at 30 s removes the 60 s
                            // refresh but not the separate guard-clearing runnable.
                            for (String period : periods) {
                                handler.postDelayed(refreshTask, Integer.parseInt(period) * 1000L);
                            }
                            // The guard is cleared after the last listed delay, which is not
                            // necessarily the largest one.
                            if (periods.length > 0) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isShowing = false;
                                    }
                                }, Integer.parseInt(periods[periods.length - 1]) * 1000L);
                            }
                        } else {
                            isShowing = false;
                        }
                    }
                });
    }

    public void fetchNotice() {
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        if (allowConnects) {
            params.put("connects", EncryptedPrefs.readString(CouponManager.getInstance().getConnectsKey(), ""));
        }
        Request.post().setUrl(NOTICE_URL).addBodyParams(params).executeTyped(NoticeInfo.class, new ResultCallback<NoticeInfo>() {
            @Override
            public void onResult(Result<NoticeInfo> result) {
                if (result.isSuccess()) {
                    // Removes every refresh still queued from the cycle list, so one successful
                    // fetch ends the schedule.
                    handler.removeCallbacks(refreshTask);
                    if (activityRef == null || !AppChecker.isActivityAlive(activityRef.get())) {
                        new VipUpgradeDialog(SdkProvider.getInstance().getActivity(), result.getData(), allowConnects)
                                .show();
                        if (activityRef != null) {
                            activityRef.clear();
                        }
                    } else {
                        new VipUpgradeDialog(activityRef.get(), result.getData(), allowConnects)
                                .show();
                    }
                } else if (allowConnects) {
                    // A failed fetch hands over to the coupon popup, but only when connects were
                    // enabled.
                    CouponManager.getInstance().requestPopup();
                }
            }
        });
    }

    /**
     * Response model for the notice endpoint: a response counts as successful only with code 200
     * and a non-empty result, and the button fields stay null or false when the payload has no
     * button object.
     */
    static class NoticeInfo implements ResponseParser {
        String title;
        JSONArray content;
        String tips;
        String buttonName;
        String buttonUrl;
        String tabUrl;
        boolean isTab;

        @Override
        public boolean isSuccess(int i, JSONObject s) {
            return new JsonChecker().addEquals(200, "code")
                    .addNonEmpty("result").check(s);
        }

        @Override
        public void parse(JSONObject payload) {
            title = payload.optString("title");
            tips = payload.optString("tips");
            content = payload.optJSONArray("content");
            JSONObject button = payload.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
                buttonUrl = button.optString("url");
                isTab = button.optBoolean("is_tab", false);
                tabUrl = button.optString("url_tab");
            }
        }
    }
}
