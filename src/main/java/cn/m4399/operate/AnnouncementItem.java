package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An announcement popup of the anti-addiction heartbeat (other_popups type 1): title, content and tips
 * with two buttons.
 */
public class AnnouncementItem extends ButtonsInfo {
    public String title;
    public String content;
    public String tips;

    @Override
    void parseButtons(JSONObject option) {
        super.parseButtons(option);
        title = option.optString("title");
        content = option.optString("content");
        tips = option.optString("tips");
    }
}
