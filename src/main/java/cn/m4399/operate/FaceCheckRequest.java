/*
 * Sends a signed face check request. Five fields (platform, group, app ID, check level and local
 * model ID) are signed with the client's secret and the current time via FaceDetectApi.signParams.
 * The sign and time are then added, the map is posted as body params, and the reply is parsed as
 * OrderResult.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;

class FaceCheckRequest {
    private static final String API_CHECK_PATH = "/api-check.html";

    public void checkFace(final FvClient params,
                          final String localModelId,
                          final int checkLevel,
                          final ResultCallback<OrderResult> callback) {
        final JsonMap<String, String> parameters = new JsonMap<>();
        parameters.putItem("platform", String.valueOf(params.platform))
                .putItem("group", params.group)
                .putItem("appid", params.id)
                .putItem("validity", String.valueOf(checkLevel))
                .putItem("uid", localModelId);

        final String currentTime = String.valueOf(System.currentTimeMillis());
        // signParams runs before sign or time is in the map, so only the five fields are signed;
        // the same timestamp string is then sent as "time".
        parameters.putItem("sign",
                FaceDetectApi.signParams(API_CHECK_PATH, parameters, params.secret, currentTime))
                .putItem("time", currentTime);

        Request.post()
                .setUrl("https://service.sdk-api.example/facedetector/api-check.html")
                .addBodyParams(parameters)
                .executeTyped(OrderResult.class, callback);
    }
}
