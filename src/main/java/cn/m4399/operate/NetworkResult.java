/*
 * Parses a response that counts as successful when it has a non-empty code field, and reads its
 * boolean result, which is false when missing.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import org.json.JSONObject;

public final class NetworkResult implements ResponseParser {
    private boolean success;

    public boolean getResult() {
        return success;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject resp) {
        return new JsonChecker().addNonEmpty("code").check(resp);
    }

    @Override
    public void parse(JSONObject resp) {
        success = resp.optBoolean("result");
    }
}
