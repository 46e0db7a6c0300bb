/*
 * Reports two phone-binding analytics events through EventReporter. Both carry the same JSON: the
 * current SessionState source and function state, resolved to strings by ResUtils.getString2.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.ResUtils;

public class BindPhoneReporter {

    public static void reportExposure() {
        try {
            JSONObject jb = new JSONObject();
            jb.put("source", ResUtils.getString2(SessionState.source));
            jb.put("function_state", ResUtils.getString2(SessionState.functionState));

            // Only the event code and name differ from reportSuccess. A JSONException while
            // building the payload skips the report, so nothing is sent.
            EventReporter.reportEvent(241, "bind_phonenumber_exposure",
                    jb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportSuccess() {
        try {
            JSONObject jb = new JSONObject();
            jb.put("source", ResUtils.getString2(SessionState.source));
            jb.put("function_state", ResUtils.getString2(SessionState.functionState));

            EventReporter.reportEvent(242, "bind_phonenumber_success",
                    jb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
