/*
 * Posts the device parameters, game key and user state to the recommendation endpoint and passes
 * the parsed JSON reply to the caller, replacing any unsuccessful reply with a bare failure
 * result.
 */
package cn.m4399.operate.extension.fab;

import java.util.Map;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

class RecommendLoader {
    private static final String RECOMMEND_URL = "https://m.sdkapi.example/openapiv2/recommend-cunstomrecommend.html";

    void fetchRecommend(final ResultCallback<JsonResponse> callback) {
        // Extra fields are added straight into the map returned for the device parameters.
        Map<String, String> map = SdkProvider.getInstance().getDeviceParams();
        map.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        map.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().setUrl(RECOMMEND_URL)
                .setLogging(FabController.LOG)
                .addBodyParams(map)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        // Both the request's success flag and a code of 200 are required;
                        // otherwise the caller gets a new failure result, without the server's
                        // message or data.
                        if (response.isSuccess() && response.getCode() == 200) {
                            callback.onResult(response);
                            return;
                        }

                        callback.onResult(new Result<JsonResponse>(Result.FAILURE));
                    }

                });
    }
}
