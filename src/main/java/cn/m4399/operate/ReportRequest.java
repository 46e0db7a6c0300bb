package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.SdkLog;

/**
 * Sends one one-key report event. No report address is configured for the SDK, so the event goes
 * to the SDK log.
 */
final class ReportRequest {
    private ReportRequest() {
    }

    static void send(String eventName, JSONObject payload) {
        SdkLog.debugLogFormat("Report %s: %s", eventName, payload);
    }
}
