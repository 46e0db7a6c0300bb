/*
 * Holds one Unicom pre-login result parsed from the SDK's JSON reply and decides whether it can
 * still be used. It also converts the result to the public PreLoginStatus2 and to JSON and text
 * for reports and logs. A fresh instance has code 80104 and a zero expiry, so it is never valid.
 */
package cn.m4399.operate.account.onekey.cu;

import androidx.annotation.NonNull;

import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PreLoginStatus {
    /**
     * Used as exp when resultData has no exp field.
     */
    private static final int DEFAULT_EXPIRE = 60 * 3;
    // Result code.
    int resultCode;
    // Result message.
    String resultMsg;
    // Desensitised phone number
    String fakeMobile;
    // Access code used to get access token
    String accessCode;
    // Expire time of the pre-login
    long expireTime;
    // The service provider
    int operator;
    // A random string identifies a request
    String seq;
    // Whether the phone number belongs to a new user
    boolean newPhone;

    PreLoginStatus() {
        resultCode = 80104;
    }

    static PreLoginStatus parse(String result) {
        final PreLoginStatus status = new PreLoginStatus();
        try {
            JSONObject root = new JSONObject(result);
            int code = root.optInt("resultCode");
            // CU-SDK returns 100 when result is success
            status.resultCode = code == 100 ? 0 : code;
            status.resultMsg = root.optString("resultMsg");
            status.seq = root.optString("seq");
            JSONObject res = root.optJSONObject("resultData");
            // Without resultData the access code stays null and expireTime stays 0, so isValid is
            // false.
            if (res != null) {
                status.accessCode = res.optString("accessCode");
                status.fakeMobile = res.optString("fakeMobile");
                status.expireTime = res.optLong("exp", DEFAULT_EXPIRE);
                status.operator = res.optInt("operator");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not JSON becomes code 185 with the parse-error message.
            status.resultCode = 185;
            status.resultMsg =
                    ResUtils.getString2(ResUtils.getStringId("m4399_network_error_parse"));
        }
        return status;
    }

    boolean isValid() {
        // Requires code 0 and an expireTime, in milliseconds, later than the current clock.
        return resultCode == 0
                && System.currentTimeMillis() < expireTime;
    }

    String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("code", resultCode);
            json.putOpt("msg", resultMsg);
            json.putOpt("seq", seq);
            JSONObject res = new JSONObject();
            res.putOpt("fakeMobile", fakeMobile);
            res.putOpt("accessCode", accessCode);
            res.putOpt("exp", expireTime);
            json.putOpt("response", res);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    PreLoginStatus2 toLoginResult() {
        // Maps operator 1 to 0, 2 to 2 and 3 to 1; any other value, including a missing one, gives
        // 3.
        int operatorType = 3;
        if (operator == 1) {
            operatorType = 0;
        } else if (operator == 2) {
            operatorType = 2;
        } else if (operator == 3) {
            operatorType = 1;
        }

        return new PreLoginStatus2(resultCode, operatorType, 1, fakeMobile, newPhone);
    }

    @NonNull
    @Override
    public String toString() {
        return "CuPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", operator=" + operator +
                ", resFakeMobile='" + fakeMobile + '\'' +
                ", resAccessCode='" + accessCode + '\'' +
                ", resExp=" + expireTime +
                ", seq='" + seq + '\'' +
                ", newPhoneNo=" + newPhone +
                '}';
    }

    /**
     * Built from a failed request, so only the code and message are set and expireTime 0 keeps it
     * invalid.
     */
    PreLoginStatus(Result<?> result) {
        resultCode = result.getCode();
        resultMsg = result.getMessage();
    }
}
