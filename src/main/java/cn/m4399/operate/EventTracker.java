/*
 * Reports analytics event marks as fire-and-forget GET requests; the constants are the marks
 * callers pass.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

public class EventTracker {
    public static final String MARK_CDKEY_YXH = "dujia-cdkey-yxh";
    public static final String MARK_CDKEY_JH = "dujia-cdkey-jh";
    public static final String MARK_UPDATE_YXH_ACTION = "dujia-update-yxh-action";
    public static final String MARK_UPDATE_YXH_LABEL = "dujia-update-yxh-label";
    public static final String MARK_UPDATE_YXH_WAP_URL_NULL = "dujia-update-yxh-wap_url_null";
    public static final String MARK_UPDATE_WAP = "dujia-update-wap";
    public static final String MARK_UPDATE_INSIDE_DOWNLOAD = "dujia-update-inside-download";
    public static final String MARK_UPDATE_INSIDE_INSTALL = "dujia-update-inside-install";
    public static final String MARK_UPDATE_GAME = "dujia-update-game";
    public static final String MARK_ACTIVITY_YXH = "dujia-activity-yxh";
    public static final String MARK_ACTIVITY_WAP = "dujia-activity-wap";

    /**
     * Each request carries the current time in milliseconds, the SDK version, game key, device
     * info and platform along with the mark. The game key and device info are read on every call,
     * so OperateCenter's config and SdkProvider must be ready first; the response is not read.
     */
    public static void reportEvent(String mark) {
        Request.get()
                .setUrl("https://tj.sdk-img.example/c.jpg")
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", SdkProvider.getVersion())
                .addQueryParam("project", "dujia")
                .addQueryParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addQueryParam("mark", mark)
                .addQueryParam("udid", SdkProvider.getInstance().getDeviceInfo())
                .addQueryParam("platform", "android")
                .executeAsync();
    }
}
