/*
 * Parses one notice entry from its JSON option object on top of the button fields that ButtonsInfo
 * parses, filling public fields that are read for display.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class Notice extends ButtonsInfo {
    public boolean onlyFirst;
    public boolean doLogout;
    public boolean must;
    public String content;
    public String tips;
    public ForumInfo link;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStart;
    public long beforeStartCountdown;
    public String id;
    public CloseButton closeButton;
    public float transparency = 0.6f;

    /**
     * Runs the base button parsing first, then reads the notice keys. Integer flags are true only
     * when the value is exactly 1, missing strings become "", and missing numbers become 0.
     */
    @Override
    void parseButtons(JSONObject option) {
        super.parseButtons(option);

        onlyFirst = option.optInt("only_first") == 1;
        doLogout = option.optInt("do_logout") == 1;
        must = option.optInt("must") == 1;
        content = option.optString("content");
        tips = option.optString("tips");
        id = option.optString("id");

        // link and closeButton are created only when their objects are present; otherwise those
        // fields keep whatever they held before.
        JSONObject link = option.optJSONObject("link");
        if (link != null) {
            this.link = new ForumInfo();
            this.link.parseJson(link);
        }
        beforeStart = option.optLong("before_start");
        beforeStartFormat = option.optString("before_start_format");
        beforeStartTitle = option.optString("before_start_title");
        beforeStartCountdownTitle = option.optString("before_start_countdown_title");
        beforeStartCountdownFormat = option.optString("before_start_countdown_format");
        beforeStartCountdown = option.optLong("before_start_countdown");
        beforeStartText = option.optString("before_start_text");
        // transparency arrives as a string and keeps its 0.6 default when it is empty or absent. A
        // non-numeric value makes Float.parseFloat throw out of this method.
        String tran = option.optString("transparency");
        if (!TextUtils.isEmpty(tran)) {
            transparency = Float.parseFloat(tran);
        }

        JSONObject jsonClose = option.optJSONObject("close_button");
        // A close_button object whose show is false or missing yields no CloseButton.
        if (jsonClose != null && jsonClose.optBoolean("show")) {
            closeButton = new CloseButton();
            closeButton.load(jsonClose);
        }
    }
}
