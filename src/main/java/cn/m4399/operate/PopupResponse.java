/*
 * Parses a popup reply, accepted only when code is 200 and result is non-empty, into its content,
 * popup id, duration and transparency fields.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class PopupResponse implements ResponseParser {
    public String content;
    public String popupId;
    public int last;
    public float transparency = 0.6f;

    @Override
    public boolean isSuccess(int stateCode, JSONObject content) {
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(content);
    }

    @Override
    public void parse(JSONObject content) {
        this.content = content.optString("content");
        // A missing popup_id becomes an empty string and a missing last becomes 0.
        this.popupId = content.optString("popup_id", "");
        this.last = content.optInt("last");
        String transparency = content.optString("transparency");
        // An empty or absent value keeps the default of 0.6; a non-numeric value makes
        // Float.parseFloat throw NumberFormatException out of parse.
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }
    }
}
