/*
 * Parses a tip payload into a flag, a title, content, a close button and the first entry of the
 * buttons array.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyTipInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public FaceVerifyButton closeButton;
    public FaceVerifyButton button;

    public void parse(JSONObject jsonObject) {
        // jsonObject must not be null, because it is dereferenced with no guard.
        this.onlyFirst = jsonObject.optInt("only_first") == 1;
        this.title = jsonObject.optString("title");
        this.content = jsonObject.optString("content");
        // The buttons are recreated on each parse, so fields from an earlier parse do not carry
        // over.
        this.closeButton = new FaceVerifyButton();
        JSONObject close = jsonObject.optJSONObject("close_btn");
        if (null != close) {
            this.closeButton.parse(close);
        }
        JSONArray buttons = jsonObject.optJSONArray("buttons");
        this.button = new FaceVerifyButton();
        if (null != buttons && buttons.length() > 0) {
            this.button.parse(buttons.optJSONObject(0));
        }
    }
}
