/*
 * Immutable holder of a one-key login result: session and account ids, token, nickname and phone.
 * submit hands the object to the OneKeyLoginManager singleton through notifyNegotiation.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

public class OneKeyResult {
    private final String sessionId;
    private final String accountId;
    private final String token;
    private final String nickname;
    private final String phone;

    public OneKeyResult(String sessionId, String accountId, String token,
                        String nickname, String phone) {
        this.sessionId = sessionId;
        this.accountId = accountId;
        this.token = token;
        this.nickname = nickname;
        this.phone = phone;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Each call notifies the manager again, so submitting twice delivers the same result twice.
     */
    public void submit() {
        OneKeyLoginManager.getInstance().notifyNegotiation(this);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }
}
