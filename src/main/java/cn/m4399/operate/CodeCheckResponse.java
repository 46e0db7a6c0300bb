/*
 * Parses a code-check reply: success means the JSON has a non-empty "code" field, and parse stores
 * its boolean "result", which is false when absent.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class CodeCheckResponse implements ResponseParser {
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new JsonChecker().addNonEmpty("code").check(response);
    }

    @Override
    public void parse(JSONObject data) {
        result = data.optBoolean("result");
    }
}
