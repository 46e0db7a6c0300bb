/*
 * Reads forum fields from JSON; a null object leaves every field untouched, and missing keys give
 * "" or 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ForumInfo {
    public String name;
    public int tid;
    public String url;
    public int forumsId;

    public void parseJson(JSONObject data) {
        if (data == null) {
            return;
        }
        url = data.optString("url");
        name = data.optString("name", "");
        forumsId = data.optInt("forums_id");
        tid = data.optInt("tid", 0);
    }
}
