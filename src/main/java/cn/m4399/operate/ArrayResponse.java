/*
 * Parses a list response into its data array and count, and accepts any non-null body that arrives
 * with HTTP status 200.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ApiModels;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result used for list.
 */
public class ArrayResponse extends ApiModels implements ResponseParser {
    JSONArray data;
    int count;

    @Override
    public void parse(JSONObject resp) {
        data = null;
        // This is null when data is missing or is not an array, and count becomes 0 when it is
        // missing.
        data = resp.optJSONArray("data");

        count = 0;
        count = resp.optInt("count");
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject resp) {
        return statusCode == 200 && resp != null;
    }
}
