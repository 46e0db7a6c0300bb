/*
 * Holds a configuration with title, content, tips, name and ID card input labels, placeholders and
 * limits, read from a JSON response. isSuccess requires code 200 and a non-empty result. parse
 * copies the flat fields and then builds the nested link, button and law objects. Each nested
 * object is created even when its key is missing, so after parse none of them is null and their
 * fields keep their defaults.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

/**
 * 登录配置
 */
public class LoginConfig implements ResponseParser {
    public int type;
    public String title;
    public String content;
    public String labelIdcard;
    public String labelName;
    public String idcardPlaceholder;
    public String namePlaceholder;
    public String tips;

    public String errTips;
    public int nameInputLimit;
    public int idcardInputLimit;

    public ForumInfo link;
    public ForumInfo autLink;
    public boolean onlyFirst;
    public SwitchButton switchAccountButton;
    public SwitchButton paySwitchAccountButton;
    public CloseButton closeButton;
    public CloseButton buttons;
    public LawContent lawContent;
    /**
     * Used unchanged unless parse finds a non-empty transparency value.
     */
    public float transparency = 0.6F;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // only_first is true only when the value is exactly 1.
        onlyFirst = json.optInt("only_first") == 1;
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcName = json.optString("funcname");
        content = json.optString("content");
        tips = json.optString("tips", "");
        idcardPlaceholder = json.optString("input_idcard_placeholder", "");
        namePlaceholder = json.optString("input_name_placeholder", "");
        labelName = json.optString("label_name", "");
        labelIdcard = json.optString("label_idcard", "");
        nameExample = json.optString("name_example", "");
        idcardExample = json.optString("idcard_example", "");
        // The int fields fall back to 0 when the key is missing or not numeric.
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        nameInputLimit = json.optInt("input_name_limit", 0);
        idcardInputLimit = json.optInt("input_idcard_limit", 0);
        errTips = json.optString("err_tips", "");

        // optString also turns a numeric JSON value into text, so 0.8 becomes "0.8" and then 0.8f.
        // A non-numeric string makes parseFloat throw NumberFormatException.
        String transStr = json.optString("transparency");
        if (!TextUtils.isEmpty(transStr)) {
            transparency = Float.parseFloat(transStr);
        }

        link = new ForumInfo();
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            link.parseJson(linkJson);
        }

        autLink = new ForumInfo();
        JSONObject autJson = json.optJSONObject("aut_link");
        if (autJson != null) {
            autLink.parseJson(autJson);
        }

        closeButton = new CloseButton();
        JSONObject closeJson = json.optJSONObject("close_button");
        if (closeJson != null) {
            closeButton.load(closeJson);
        }

        // Only the first element of the buttons array is loaded into this CloseButton; any further
        // entries are ignored.
        buttons = new CloseButton();
        JSONArray btnJsonList = json.optJSONArray("buttons");
        if (btnJsonList != null) {
            buttons.load(btnJsonList.optJSONObject(0));
        }

        switchAccountButton = new SwitchButton();
        JSONObject switchAccountJson = json.optJSONObject("switch_account_button");
        if (switchAccountJson != null) {
            switchAccountButton.load(switchAccountJson);
        }

        paySwitchAccountButton = new SwitchButton();
        JSONObject swichAccountJson_pay = json.optJSONObject("pay_switch_account_button");
        if (swichAccountJson_pay != null) {
            paySwitchAccountButton.load(swichAccountJson_pay);
        }

        lawContent = new LawContent();
        JSONObject lawJson = json.optJSONObject("law_content");
        if (lawJson != null) {
            lawContent.parseLaw(lawJson);
        }
    }

    public int sort;
    public String id;
    public String childFunc;
    public String funcName;
    public int errTipsIcon;
    public String nameExample;
    public String idcardExample;

    public static class SwitchButton extends CloseButton {
        public boolean visible;

        /**
         * A null object leaves the button untouched with visible false. Otherwise the base fields
         * load first and then the show flag.
         */
        @Override
        public void load(JSONObject json) {
            if (json == null) {
                return;
            }

            super.load(json);
            visible = json.optBoolean("show");
        }
    }

    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        /**
         * Each of the four strings becomes "" when absent; the link text is read from link_txt.
         */
        private void parseLaw(JSONObject lawJsonObject) {
            if (lawJsonObject == null) {
                return;
            }

            content = lawJsonObject.optString("content", "");
            title = lawJsonObject.optString("title", "");
            url = lawJsonObject.optString("url", "");
            linkText = lawJsonObject.optString("link_txt", "");
        }
    }
}
