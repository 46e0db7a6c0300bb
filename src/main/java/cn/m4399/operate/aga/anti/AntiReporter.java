/*
 * Sends a one-way tracking request to the report URL. It carries the device parameters, event id
 * 253, and a localized pop_type chosen by whether the app is in the foreground.
 */
package cn.m4399.operate.aga.anti;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.Request;

class AntiReporter {
    private static final String REPORT_URL =
            "https://sdk-click1.gameapi.example/c.jpg";

    static void reportEvent() {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();

        params.put("event_id", String.valueOf(253));

        String msg = AppUtils.isForeground() ? "foreground" : "background";
        // The resource name ends with "foreground" or "background", so both string resources must
        // exist.
        params.put("pop_type", ResUtils.getString2(ResUtils.getStringId("m4399_ope_anti_report_" + msg)));

        Request.get().setUrl(REPORT_URL)
                .addQueryParams(params)
                .executeAsync();
    }
}
