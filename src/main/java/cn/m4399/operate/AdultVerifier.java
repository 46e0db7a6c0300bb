/*
 * Asks the server whether the signed-in user is an adult and caches the answer in a static flag
 * that isAdult() returns. checkAdult always calls back with a SUCCESS result. The skip path
 * answers FALSE without a request and leaves the cached flag as it was.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

public class AdultVerifier {
    /**
     * Starts false, so isAdult() reports false until a request succeeds.
     */
    private static boolean adult = false;
    private static final String ADULT_URL = "https://m.4399api.com/openapiv2/oauth-isAdult.html";

    public static void checkAdult(boolean skip, ResultCallback<Boolean> callback) {
        if (skip) {
            callback.onResult(new Result<>(Result.SUCCESS, Boolean.FALSE));
            return;
        }

        final JsonMap<String, String> deviceParams = SdkProvider.getInstance().getDeviceParams();
        deviceParams.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().setUrl(ADULT_URL)
                .addBodyParams(deviceParams)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.isSuccess()) {
                            // Only a successful request updates the flag: code 200 makes it true,
                            // and any other code makes it false.
                            adult = result.getCode() == 200;
                        }
                        // Falls back to the last known state when the request fails
                        callback.onResult(new Result<>(Result.SUCCESS, adult));
                    }
                });
    }

    public static boolean isAdult() {
        return adult;
    }
}
