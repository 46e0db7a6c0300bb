/*
 * Parses a JSON login response into a result code, message, request id and the access, auth,
 * expiry and operator fields from its "data" object. The code defaults to 80101, so empty input,
 * malformed JSON or a missing "result" key all yield isSuccess false.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {

    /**
     * Default kept whenever parse cannot read "result"; only 0 counts as success.
     */
    private int code = 80101;
    private String message;
    private String reqId;

    /**
     * Filled from the data object's "accessCode" key; package-visible like authCode so callers
     * read it directly.
     */
    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;

    static CtLoginResult parse(String json) {
        CtLoginResult result = new CtLoginResult();

        // Null or empty input returns the defaults: code 80101 and every string null.
        if (TextUtils.isEmpty(json)) return result;
        try {
            JSONObject resultObject = new JSONObject(json);

            result.code = resultObject.optInt("result", 80101);
            result.message = resultObject.optString("msg", "");
            result.reqId = resultObject.optString("reqId");

            JSONObject data = resultObject.optJSONObject("data");
            // Without a "data" object the token and expiry fields stay null, not empty.
            if (data != null) {
                result.accessToken = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            // New JSONObject is the only throwing call, so malformed JSON leaves every field at
            // its default.
            e.printStackTrace();
        }

        return result;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return this.code == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}
