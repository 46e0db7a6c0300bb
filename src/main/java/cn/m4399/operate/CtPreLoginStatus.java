/*
 * Parses a pre-login status JSON string into a code, message, access code, expiry time and
 * operator type. It also answers whether the status is still usable and which error text to show.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import cn.m4399.operate.support.ResUtils;

/**
 * Pojo for pre login status.
 */
class CtPreLoginStatus {
    /**
     * 80104 is the code kept for empty or unparsable input. When no message is set,
     * getErrorMessage maps it to a dedicated string resource.
     */
    int code = 80104;
    private String message;
    private String accessCode;
    private long expiredTime;
    String operatorType;

    static CtPreLoginStatus fromJson(String json) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        if (TextUtils.isEmpty(json)) {
            return status;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            status.code = jsonObject.optInt("result", 80104);
            status.message = jsonObject.optString("msg", "");

            // Code -10008 gets a localized over-limit message in place of the server's msg.
            if (status.code == -10008) {
                status.message = ResUtils.string2(ResUtils.getStringId("m4399_login_error_over_limit"));
            }

            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return status;
    }

    boolean isValid() {
        // expiredTime is compared with currentTimeMillis, so it is in epoch milliseconds. A
        // missing data object leaves it at 0, which makes the status invalid.
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }

    String getErrorMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        } else if (code == 80104) {
            return ResUtils.string2(ResUtils.getStringId("ct_account_error_not_pre_login"));
        }
        return "Unknown error";
    }

    @NonNull
    @Override
    public String toString() {
        // operatorType is left out of this string.
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
