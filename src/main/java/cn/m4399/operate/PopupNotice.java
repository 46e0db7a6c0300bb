/*
 * Parses a notice popup body: content and tips text, an optional forum link, and up to two
 * buttons, each of which can name a further popup by id. The link and both buttons are created
 * with the object and are only filled when their JSON is present, so callers never find them null.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

class PopupNotice {
    ForumLink link = new ForumLink();
    ButtonConfig firstButton = new ButtonConfig();
    ButtonConfig secondButton = new ButtonConfig();
    String content;
    String tips;

    void parse(JSONObject jsonData) {
        // A null object leaves every field at its default, with null text and an unfilled link and
        // buttons.
        if (jsonData == null) {
            return;
        }

        // content
        content = jsonData.optString("content");

        // tips
        tips = jsonData.optString("tips");

        // link
        JSONObject linkObj = jsonData.optJSONObject("link");
        link.parse(linkObj);

        // buttons
        JSONArray buttonArray = jsonData.optJSONArray("buttons");
        // Entries after the second are ignored; a non-object entry leaves its button unfilled,
        // because ButtonConfig.parse returns early on null.
        if (buttonArray != null) {
            // one button
            if (buttonArray.length() > 0) {
                firstButton.parse(buttonArray.optJSONObject(0));
            }

            // two button
            if (buttonArray.length() > 1) {
                secondButton.parse(buttonArray.optJSONObject(1));
            }
        }
    }

    static class ButtonConfig {
        String name;
        String func;
        String popupId;

        /**
         * A null object leaves name, func and popupId null; otherwise popupId is empty when
         * popup_id is missing.
         */
        void parse(JSONObject json) {
            if (json == null) {
                return;
            }

            // button name
            name = json.optString("name");

            // button function
            func = json.optString("func");

            // next popup if had
            popupId = json.optString("popup_id", "");
        }
    }

    static class ForumLink {
        String url;
        String name;
        int forumsId;
        int tid;

        void parse(JSONObject json) {
            if (json == null) {
                return;
            }

            // A missing url or forums_id gives an empty string or 0, in the same way that the
            // explicit defaults give them for name and tid.
            url = json.optString("url");
            name = json.optString("name", "");
            forumsId = json.optInt("forums_id");
            tid = json.optInt("tid", 0);
        }
    }
}
