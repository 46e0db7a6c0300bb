/*
 * Fetches fallback arguments by posting the device params with a fixed key, and keeps the returned
 * fallback_args object in a static cache. Once cached, later calls answer synchronously without a
 * request. FallbackResponse decides whether the response counts as success and extracts the
 * object.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;

public class FallbackConfig {

    static JSONObject cachedFallback;

    private static SdkProvider provider() {
        return SdkProvider.getInstance();
    }

    public static void fetchFallbackArgs(final ResultCallback<JSONObject> callback) {
        // A cached value is delivered on the caller's thread before any network work.
        if (cachedFallback != null) {
            callback.onResult(new Result<>(Result.SUCCESS, cachedFallback));
            return;
        }

        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // Request key for the default fallback arguments.
        params.put("key", "sdk_enter_default");

        Request
                .post()
                .setUrl("https://service.example/openapiv2/label-index.html")
                .setLogging(ActionLauncher.LOG)
                .addBodyParams(params)
                .executeTyped(FallbackResponse.class, new ResultCallback<FallbackResponse>() {
                    @Override
                    public void onResult(Result<FallbackResponse> result) {
                        // A failed request never calls the callback and leaves the cache empty, so
                        // the next call requests again. An absent fallback_args also leaves the
                        // cache null.
                        if (result.isSuccess()) {
                            cachedFallback = result.getData().fallbackArgs;
                            callback.onResult(new Result<>(Result.SUCCESS, cachedFallback));
                        }
                    }
                });
    }

    private static class FallbackResponse implements ResponseParser {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int code, JSONObject jsonObject) {
            // Success needs code 200 in the JSON body and a non-null result field; the code
            // argument passed in is not consulted.
            return jsonObject.optInt("code") == 200 && !jsonObject.isNull("result");
        }

        @Override
        public void parse(JSONObject jsonObject) {
            // fallback_args is read from the top level of the body, not from inside result;
            // optJSONObject gives null when it is absent.
            fallbackArgs = jsonObject.optJSONObject("fallback_args");
        }
    }
}
