package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.LoginResponse;

/**
 * The account a one-key login exchanged: its refresh token and account id.
 */
public class EventData {
    private final String token;
    private final String accountId;

    private EventData(String token, String accountId) {
        this.token = token;
        this.accountId = accountId;
    }

    public static EventData copyOf(LoginResponse response) {
        return new EventData(response.getRefreshToken(), response.getUid());
    }

    public String getToken() {
        return token;
    }

    public String getAccountId() {
        return accountId;
    }
}
