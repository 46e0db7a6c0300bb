package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.network.Request;

/**
 * Click ("dot") statistics: each event is posted, fire-and-forget, with the device parameters to
 * the click URL of the server config. Nothing is sent before the config is loaded or when it gives
 * no URL.
 */
public class EventReporter {
    public static void report(int id) {
        reportEvent(id, "", "");
    }

    public static void reportWithExtend(int id, String extJson) {
        reportEvent(id, "", extJson);
    }

    /**
     * Events that a web page forwards, with the page's message as the event name.
     */
    public static void postToastEvent(int id, String message) {
        reportEvent(id, message, "");
    }

    public static void reportEvent(int id, String name, String extJson) {
        AppConfig config = SdkProvider.getInstance().getServerInfo();
        if (config == null || TextUtils.isEmpty(config.statConfig.clickUrl)) {
            return;
        }
        JsonMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("id", String.valueOf(id));
        params.put("name", name == null ? "" : name);
        params.put("ext", extJson == null ? "" : extJson);
        Request.post().setUrl(config.statConfig.clickUrl).addBodyParams(params).executeAsync();
    }
}
