/*
 * Holds the outcome of a pre-login step parsed from a JSON response and tells whether it can still
 * be used.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Preliminary login status.
 */
 class CmPreLoginStatus {
    /**
     * Default validity of a successful pre-login, in ms.
     */
    private static final int DEFAULT_EXPIRE_MS = 120000;

    /**
     * This default is kept when parsing fails early, so a status that could not be read is never
     * valid.
     */
    int resultCode = 80104;
    String desc;
    String operatorType;
    long expiredAt;
    String traceId;

    static CmPreLoginStatus parse(JSONObject json) {
        CmPreLoginStatus status = new CmPreLoginStatus();
        try {
            status.resultCode = ErrorCodeMapper.mapCode(json.optInt("resultCode", 80104), 80104);
            status.desc = json.optString("desc", String.valueOf(false));
            status.operatorType = json.optString("operatorType", "");
            // optLong gives 0 when the field is missing; otherwise the value is added to the
            // current time as milliseconds.
            long scripExpiresIn = json.optLong("scripExpiresIn");
            if (scripExpiresIn != 0) {
                status.expiredAt = System.currentTimeMillis() + scripExpiresIn;
            } else if (status.resultCode == 0) {// pre-login success scripExpiresIn is null
                status.expiredAt = System.currentTimeMillis() + DEFAULT_EXPIRE_MS;
            }
            status.traceId = json.optString("traceId", "");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return status;
    }

    /**
     * The clock is checked on each call, so a status turns invalid on its own once its lifetime
     * ends.
     */
    boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + desc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}
