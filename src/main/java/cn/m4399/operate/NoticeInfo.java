/*
 * Holds a notice parsed from a JSON object: its content, id, link, closing time and text, and
 * close button.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeInfo {
    public String content;
    public ForumInfo link;
    public long time = -1;
    public CloseButton buttons;
    public String text;
    public String id;


    /**
     * link and buttons are always new objects, even when their keys are missing. Without a final
     * object, time stays -1 and text is unchanged. Only the first button entry is loaded.
     */
    void parseJson(JSONObject json) {
        content = json.optString("content");
        id = json.optString("id");
        JSONObject js = json.optJSONObject("link");
        link = new ForumInfo();
        link.parseJson(js);
        js = json.optJSONObject("final");
        if (js != null) {
            time = js.optLong("time", -1);
            text = js.optString("text", "");
        }

        buttons = new CloseButton();
        JSONArray buttonArray = json.optJSONArray("buttons");
        if (buttonArray != null) {
            buttons.load(buttonArray.optJSONObject(0));
        }
    }
}
