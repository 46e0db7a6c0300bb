/*
 * Parses the server reply to the token exchange. isSuccess must run before parse because it saves
 * the body code, which parse reads to choose a branch. Code 100 is a single-account reply and
 * fills uid, tokens and register. The other accepted code, 100001, fills a phone string and the
 * candidate account list.
 */
package cn.m4399.operate.account.onekey.main;

import androidx.annotation.NonNull;

import cn.m4399.operate.OneKeyResult;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response of the token exchange request.
 */
public class LoginResponse implements ResponseParser {
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;

    protected String uid;
    private int code;

    final List<OneKeyResult> accounts = new ArrayList<>();
    String phone;

    public LoginResponse() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject obj) {
        code = obj.optInt("code");
        // A reply is accepted only with HTTP 200, one of the two codes and a non-null result
        // field. For example, HTTP 200 with code 100001 and a result passes, while code 100 with a
        // null result fails.
        return httpCode == 200 && (code == 100 || code == 100001) && !obj.isNull("result");
    }

    @Override
    public void parse(JSONObject obj) {
        if (code == 100) {
            uid = obj.optString("uid");
            accessToken = obj.optString("accessToken");
            refreshToken = obj.optString("refreshToken");
            // A missing register field defaults to 0, so only an explicit 1 marks a new
            // registration.
            register = obj.optInt("register", 0) == 1;
        } else {
            phone = obj.optString("phone", "1**********");

            JSONArray json = obj.optJSONArray("data");
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject acc = json.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the data array or stay empty.
                    if (acc != null) {
                        accounts.add(new OneKeyResult(acc.optString("sface"),
                                acc.optString("uid"),
                                acc.optString("username"),
                                acc.optString("nick"),
                                acc.optString("loginTime")));
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
