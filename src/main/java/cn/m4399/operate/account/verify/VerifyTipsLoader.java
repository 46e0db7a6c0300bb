/*
 * Fetches a short tips string for a key by posting the key with the device parameters; the SMS
 * dialog uses it to fill its tips label.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

public class VerifyTipsLoader {

    /**
     * The callback fires only when the request succeeds with code 200. It carries the tips field,
     * or an empty string if that field is absent; on any failure the callback is never called.
     */
    static void fetchTips(final String key, final ResultCallback<String> callback) {
        Request.post().setUrl("https://m.gamesdk.example/openapiv2/label-index.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParams().putItem("key", key))
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(new Result<String>(Result.SUCCESS, result.getData()
                                    .getJson().optString("tips")));
                        }
                    }
                });
    }
}
