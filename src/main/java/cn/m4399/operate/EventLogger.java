/*
 * Reports named analytics events by posting the device parameters with an action field set to the
 * event name. The constants hold the event names for app launch, gift jumps and activity jumps.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

public class EventLogger {
    // 游戏盒在【app启动】环节的事件名
    public static final String EVENT_APP_LAUNCHED = "APP_DID_FINISH_LAUNCHING";

    // 游戏盒在【礼包】模块的相关事件名
    public static final String EVENT_GIFT_TO_HOME = "SDK_GIFT_JUMP_TO_GAMEBOX_HOME";
    public static final String EVENT_GIFT_TO_GIFT = "SDK_GIFT_JUMP_TO_GAMEBOX_GIFT";
    public static final String EVENT_GIFT_TO_WAP_GIFT = "SDK_GIFT_JUMP_TO_WAP_GIFT";

    // 游戏盒在【活动】模块的相关事件名
    public static final String EVENT_ACTIVITY_TO_HOME = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_HOME";
    public static final String EVENT_ACTIVITY_TO_ACTIVITY = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_ACTIVITY";
    public static final String EVENT_ACTIVITY_TO_WAP_ACTIVITY = "SDK_ACTIVITY_JUMP_TO_WAP_ACTIVITY";

    public static void report(String event) {
        // Fire-and-forget: the request is sent asynchronously and its reply is never read.
        Request.post()
                .setUrl("https://stats.example/playtime/collect_dujia.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParams().with("action", event))
                .executeAsync();
    }
}
