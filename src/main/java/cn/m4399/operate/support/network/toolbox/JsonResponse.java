/*
 * Parser that stores the JSON it is given for later reads through getJson. Success depends only on
 * an HTTP 200 code and a non-null body, never on what the body contains.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * A simple parser that keeps the raw response json.
 */
public class JsonResponse implements ResponseParser {
    private JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    @SuppressWarnings({"RedundantIfStatement", "EqualsReplaceableByObjectsCall"})
    @Override
    public boolean isSuccess(int code, JSONObject raw) {
        // Basic check
        if (200 != code || null == raw) {
            return false;
        }

        return true;
    }
}
