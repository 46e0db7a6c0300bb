package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * CM pre-login information.
 */
public class PreLoginStatus {
    private static final int CODE_PRE_LOGIN_A = 102101;
    private static final int CODE_PRE_LOGIN_B = 102102;
    // Default expires time in seconds
    private static final int DEFAULT_EXPIRES_SECONDS = 120;

    // Pre-Login result code, 0 means success
    int resultCode;
    String resultDesc;
    // Pre-login auth type
    String authType;
    // Pre-login auth type description
    String authTypeDesc;
    // Pre-login token
    String token;
    // Pre-Login traceId
    String traceId;
    // Millisecond timestamp when token expires
    long expiredAt;

    static PreLoginStatus parse(JSONObject jsonObject) {
        PreLoginStatus self = new PreLoginStatus();
        self.resultCode = ErrorCodeMapper.mapCode(jsonObject.optInt("resultCode", 3), 3);
        self.resultDesc = jsonObject.optString("desc", "");
        self.authType = jsonObject.optString("authType");
        self.authTypeDesc = jsonObject.optString("authTypeDes");
        self.token = jsonObject.optString("token");
        self.traceId = jsonObject.optString("traceId");
        self.authType = jsonObject.optString("0", self.authType);
        self.expiredAt = System.currentTimeMillis()
                + jsonObject.optLong("tokenExpiresIn", DEFAULT_EXPIRES_SECONDS) * 1000;
        return self;
    }

    /**
     * Whether the result code is 102101 or 102102.
     *
     * @return {@code true} if the result code is one of the two pre-login codes.
     */
    public boolean isValid() {
        return resultCode == CODE_PRE_LOGIN_B || resultCode == CODE_PRE_LOGIN_A;
    }

    /**
     * Whether pre-login is success.
     *
     * @return {@code true} means CM pre-login is success, otherwise, it is a failure.
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", authType='" + authType + '\'' +
                ", authTypeDes='" + authTypeDesc + '\'' +
                ", token='" + token + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}
