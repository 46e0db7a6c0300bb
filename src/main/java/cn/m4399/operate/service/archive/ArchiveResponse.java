/*
 * Parses replies from the archive endpoints: a reply counts as successful when its JSON code field
 * equals 100, and its encrypted data and signature strings are kept in package fields that start
 * as empty strings.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import org.json.JSONObject;

public class ArchiveResponse implements ResponseParser {
    String data = "";
    String sign = "";

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return new JsonChecker().addEquals(100, "code").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        data = json.optString("data");
        sign = json.optString("sign");
    }
}
