/*
 * Sends a face verification request. It takes the manager's common parameters, adds client and
 * work order fields plus the current time, and posts them. The response is parsed into
 * FaceVerifyArgs and delivered to the caller's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;

/**
 * 人脸识别请求
 */
public class FaceVerifyRequester {

    private static final String INDEX_PATH = "/index.html";

    public void requestFaceVerify(FvClient client, FvWorkOrder workOrder,
                           ResultCallback<FaceVerifyArgs> listener) {
        JsonMap<String, String> params = FaceVerifyManager.getInstance().copyCommonParams();
        params.putItem("platform", String.valueOf(client.platform))
                .putItem("appid", client.id)
                .putItem("group", client.group)
                .putItem("uid", workOrder.uid)
                .putItem("orderNo", workOrder.orderNo)
                .putItem("passthrogh", workOrder.getPassthrough())
                .putItem("time", String.valueOf(System.currentTimeMillis()));

        Request.post()
                .setUrl("https://service.4399api.com/facedetector/index.html")
                .addBodyParams(params)
                .executeTyped(FaceVerifyArgs.class, listener);
    }
}
