/*
 * Requests complaint information and game URLs for the current user from the platform API, passing
 * each result to a caller callback.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

public class ComplaintRequester {

    private static final String COMPLAINT_URL_FORMAT =
            "https://m.4399api.com/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s";

    public static final String GAME_URL = "https://m.4399api.com/openapiv2/game-geturl.html";

    public static final String COMPLAINT_LIST = "complaintList";

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * The URL is filled with the game key and the user's state, then every "|" becomes %7C because
     * String.format does no encoding. A result is passed on only if it succeeds with code 200;
     * otherwise a new FAILURE result replaces it, so the server's error data is dropped.
     */
    public void requestComplaintInfo(final ResultCallback<JsonResponse> callback) {
        Request.get()
                .setUrl(String.format(COMPLAINT_URL_FORMAT,
                        OperateCenter.getInstance().getConfig().getGameKey(), getProvider().getUser().state)
                        .replace("|", "%7C"))
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<JsonResponse>(Result.FAILURE));
                        }
                    }
                });
    }

    public void fetchGameUrl(String type, ResultCallback<JsonResponse> callback) {
        // State and type are added to the map returned by getDeviceParams, and the posted result
        // reaches the callback unfiltered.
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", getProvider().getUser().state);
        params.put("type", type);
        Request.post()
                .setUrl(GAME_URL)
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, callback);
    }
}
