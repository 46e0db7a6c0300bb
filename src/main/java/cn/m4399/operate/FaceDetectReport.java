/*
 * Builds one monitoring record for a face verification step and posts it to the face detector
 * service. create copies the user and order ids from a work order. putResult and putParams add
 * entries to the params JSON and return this for chaining, and report or reportSync sends the
 * record. FaceVerifyManager must be initialized first, since the request reads its config and
 * common params.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

/**
 * 上报人脸识别结果
 */
public class FaceDetectReport implements ActionKeys {
    private static final String MONITOR_PATH = "/monitor.html";
    /**
     * 行为
     */
    private String action;
    /**
     * 用户 ID
     */
    private String uid;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 自定义参数
     */
    JSONObject params = new JSONObject();

    public static FaceDetectReport create(String action, FvWorkOrder order) {
        FaceDetectReport event = new FaceDetectReport();
        event.action = action;
        event.uid = order.uid;
        event.orderNo = order.orderNo;
        return event;
    }

    private Request buildRequest() {
        FvClient config = FaceVerifyManager.getInstance().getConfig();
        // A fresh copy is taken so the keys added below don't alter the manager's shared params.
        JsonMap<String, String> params = FaceVerifyManager.getInstance().copyCommonParams();
        // time is read when the request is built, so report() stamps the moment it is called.
        // params is sent as one JSON string.
        params.putItem("platform", String.valueOf(config.platform))
                .putItem("action", action)
                .putItem("appid", config.id)
                .putItem("group", config.group)
                .putItem("uid", uid)
                .putItem("orderNo", orderNo)
                .putItem("time", String.valueOf(System.currentTimeMillis()))
                .putItem("params", this.params.toString());
        return Request.post()
                .setUrl("https://service.4399api.com/facedetector/monitor.html")
                .addBodyParams(params);
    }

    public FaceDetectReport putResult(Result<?> result) {
        try {
            // putOpt skips null values, so a null message leaves no message key. Calling again
            // overwrites the earlier keys.
            params.putOpt("code", result.getCode())
                    .putOpt("success", result.isSuccess())
                    .putOpt("message", result.getMessage());
            if (null != result.getData()) {
                params.putOpt("data", String.valueOf(result.getData()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public FaceDetectReport putParams(JsonMap<String, String> params) {
        try {
            // Entries with the same key as earlier ones, including code or message, replace them.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                this.params.putOpt(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Sends without blocking; the callback only logs and ignores the outcome.
     */
    public void report() {
        buildRequest().executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                FaceVerifyManager2.LOG.verbose("x. report fv action: {0}", action);
            }
        });
    }

    public void reportSync() {
        buildRequest().executeForResult();
        // Logs only after executeForResult() returns.
        FaceVerifyManager2.LOG.verbose("x. report fv action: {0}", action);
    }
}
