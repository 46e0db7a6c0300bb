/*
 * Decides whether a passport phone-check reply succeeded and reads its new-user flag. Success
 * needs HTTP 200, a code field equal to 100 and a result field; parse then sets newer only when
 * the newer field equals 1.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class CheckPhoneResponse implements ResponseParser {

    boolean newer;

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        return status == HttpURLConnection.HTTP_OK
                && new JsonChecker().addEquals(100, "code").addExists("result").check(data);
    }

    @Override
    public void parse(JSONObject data) {
        // A missing or non-numeric newer field reads as 0, so newer stays false.
        newer = data.optInt("newer", 0) == 1;
    }
}
