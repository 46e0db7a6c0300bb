/*
 * Holds a close button's label, action and popup id, read from JSON by load().
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class CloseButton {
    /**
     * 关闭按钮文案
     */
    public String name;
    /**
     * 功能
     */
    public String func;
    /**
     * 弹窗id
     */
    public String popupId;

    void load(JSONObject json) {
        // A null object leaves every field unchanged, so they stay null.
        if (null == json) {
            return;
        }
        name = json.optString("name");
        func = json.optString("func");
        popupId = json.optString("popup_id", "");
    }
}
