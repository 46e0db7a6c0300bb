/*
 * Holds the order number, success flag and description parsed from an order response, and decides
 * success from the response's code field.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class OrderResult implements ResponseParser {

    public static final int STATE_INIT = 0;
    public static final int STATE_DONE = 1;

    int success;

    public int getSuccess() {
        return success;
    }

    String desc;

    public String getDesc() {
        return desc;
    }

    String orderNo;

    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public boolean isSuccess(int innerCode, JSONObject result) {
        int code = result.optInt("code");
        return code == 200 || code == 201;
    }

    @Override
    public void parse(JSONObject json) {
        orderNo = json.optString("orderNo");
        success = json.optInt("isSuccess");
        desc = json.optString("desc");
    }
}
