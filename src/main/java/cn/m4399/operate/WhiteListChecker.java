/*
 * Decides whether the current user is white-listed while the account's test switch is on. With the
 * switch off it reports false; a uid already in the static set reports true without a request.
 * Otherwise it posts device parameters plus the user state to the recharge URL, reads "is_white",
 * caches the parsed result, and adds the uid to the set when white. isWhiteListed reads only the
 * last cached response.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class WhiteListChecker {
    /**
     * Static and only ever added to, so a uid found white stays white for the rest of the process.
     */
    protected static final Set<String> whiteList = new HashSet<>();

    private static class WhiteListResult implements ResponseParser {
        boolean isWhite;

        @Override
        public boolean isSuccess(int status, JSONObject result) {
            // A response counts as successful only with code 200 and a "result" key present.
            return new JsonChecker().addEquals(200, "code")
                    .addExists("result")
                    .check(result);
        }

        @Override
        public void parse(JSONObject result) {
            // Read from the top-level object; a missing key or any value other than 1 means not
            // white.
            isWhite = result.optInt("is_white", 0) == 1;
        }
    }

    private static final String RECHARGE_URL =
            "https://m.gameapi.example/openapiv2/pay-virtualRecharge.html";
    /**
     * Per instance and set only on a successful response; the switch-off and set-hit paths leave
     * it unchanged.
     */
    private WhiteListResult cachedResult;

    void checkWhiteList(ResultCallback<Boolean> callback) {
        SdkProvider operateSdkCallers = SdkProvider.getInstance();
        UserModel user = operateSdkCallers.getUser();
        boolean open = PayManager.getInstance().getAccount().bzTestSwitched;

        PayManager.LOG.verbose("{0}, {1}, {2}", whiteList, open, user.uid);
        if (!open) {
            // Feature is off: report as not white-listed.
            callback.onResult(new Result<>(Result.SUCCESS, false));
            return;
        }
        if (whiteList.contains(user.uid)) {
            callback.onResult(new Result<>(Result.SUCCESS, true));
            return;
        }

        Request.post()
                .setUrl(RECHARGE_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(operateSdkCallers.getDeviceParams()
                        .putItem("state", user.state))
                .executeTyped(WhiteListResult.class, new ResultCallback<WhiteListResult>() {
                    @Override
                    public void onResult(Result<WhiteListResult> result) {
                        if (result.isSuccess()) {
                            cachedResult = result.getData();
                            if (cachedResult.isWhite) {
                                // Remembering the uid lets later checks skip the request.
                                whiteList.add(user.uid);
                            }
                            callback.onResult(new Result<>(result, cachedResult.isWhite));
                        } else {
                            // On failure the callback receives false, built from the failed
                            // result.
                            callback.onResult(new Result<>(result, false));
                        }
                    }
                });
    }

    boolean isWhiteListed() {
        // False until a successful response has been cached on this instance.
        return cachedResult != null && cachedResult.isWhite;
    }
}
