/*
 * Holds the verification instructions parsed from a server response. These are which kind of check
 * to run, the page url and ab id, and the message passed in. For popups it also keeps the content
 * and the first button.
 */
package cn.m4399.operate.account.verify;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {

    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_WEB = 2;
    public static final int TYPE_CLICK = 3;
    public static final int TYPE_SM = 4;

    public static final int TYPE_POPUP = 5;

    protected int type;
    protected String url;
    protected String abId;
    protected String message;
    protected String content;
    protected String buttonName;
    protected String buttonFunc;

    /**
     * Missing keys give empty strings through optString. The button fields stay null when config
     * is absent or its buttons array is missing or empty.
     */
    public void parse(JSONObject data, String message) {
        this.message = message;
        url = data.optString("url");
        abId = data.optString("ab_id");

        JSONObject config = data.optJSONObject("config");
        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null && buttons.length() > 0) {
                buttonName = buttons.optJSONObject(0).optString("name");
                buttonFunc = buttons.optJSONObject(0).optString("func");
            }
        }

        // optInt yields 0 when type is missing, so such data is treated as a web check. Type 0
        // with a url containing click-get.html becomes TYPE_CLICK. Unknown values such as 7 fall
        // back to TYPE_DEFAULT.
        switch (data.optInt("type")) {
            case 0: {
                if (url.contains("click-get.html")) {
                    type = TYPE_CLICK;
                } else {
                    type = TYPE_WEB;
                }
                break;
            }
            case 1: {
                type = TYPE_DEFAULT;
                break;
            }
            case 2: {
                type = TYPE_SM;
                break;
            }
            case 3: {
                type = TYPE_POPUP;
                break;
            }
            default: {
                type = TYPE_DEFAULT;
                break;
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Only type, url, abId and message are printed, with the url labelled api.
        return "VerifyModel{" +
                "type=" + type +
                ", api='" + url + '\'' +
                ", abId='" + abId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
