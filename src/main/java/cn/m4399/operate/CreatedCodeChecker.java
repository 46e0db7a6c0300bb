/*
 * Accepts a response when its JSON code field is 200 or 201, ignoring the HTTP status. parse does
 * nothing, and isCreated lets callers single out 201.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

class CreatedCodeChecker implements ResponseParser {
    static final int CODE_CREATED = 201;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        int code = json.optInt("code");
        return code == 200 || code == CODE_CREATED;
    }

    @Override
    public void parse(JSONObject json) {
    }

    public static boolean isCreated(int code) {
        return code == CODE_CREATED;
    }
}
