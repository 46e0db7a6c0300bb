/*
 * Posts a finished face-verification result to the service's "/index-result.html" page. It starts
 * from the manager's common parameters, adds the client, argument and result fields, and parses
 * the response as a CreatedCodeChecker handed to the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;

class FaceResultReporter {
    private static final String INDEX_RESULT_PATH = "/index-result.html";

    public static void uploadResult(FaceVerifyResult result, FvClient fvClient,
                              FaceVerifyArgs args, ResultCallback<CreatedCodeChecker> callback) {

        // Common parameters come first, so the client, argument and result fields added below are
        // appended after them.
        JsonMap<String, String> params = FaceVerifyManager.getInstance().copyCommonParams();
        params.putItem("platform", String.valueOf(fvClient.platform))
                .putItem("appid", fvClient.id)
                .putItem("group", fvClient.group)
                .putItem("uid", args.openApiUserId)
                .putItem("orderNo", args.agreementNo)
                .putItem("isSuccess", result.isSuccess() ? "1" : "0")
                .putItem("liveRate", result.liveRate)
                .putItem("similarity", result.similarity)
                .putItem("error_domain", result.errorDomain)
                .putItem("error_code", result.errorCode)
                .putItem("error_desc", result.errorDesc)
                .putItem("error_reason", result.errorReason);
        // Final URL is FACE_DETECTOR_URL followed by INDEX_RESULT_PATH.
        Request.post().setUrl(FaceDetectApi.FACE_DETECTOR_URL + INDEX_RESULT_PATH)
                .addBodyParams(params)
                .executeTyped(CreatedCodeChecker.class, callback);
    }
}
