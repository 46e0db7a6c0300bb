/*
 * Parses the server's popup configuration into public fields read by the UI. isSuccess accepts a
 * reply only when code is 200 and result is non-empty, and then parse fills every field. Nested
 * objects for links, buttons and the legal notice are always created, even when their JSON is
 * absent. So they are never null after parse, and they keep default field values.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

/**
 * Description: 浮窗数据
 */
public class PopupConfig implements ResponseParser {
    /**
     * 是否第一次弹出
     */
    public boolean onlyFirst;
    /**
     * 窗口 ID
     */
    public String id;
    /**
     * 子功能
     */
    public String childFunc;
    /**
     * 弹窗标题
     */
    public String title;
    /**
     * 功能名称
     */
    public String funcName;
    /**
     * 弹窗内容
     */
    public String content;
    /**
     * 提示
     */
    public String tips;
    /**
     * 排序
     */
    public int sort;
    /**
     * 弹窗类型
     */
    public int type;
    /**
     * 是否显示异常拦截弹框
     */
    public int errTipsIcon;
    /**
     * 异常拦截弹框内容
     */
    public String errTips;
    /**
     * 跳转链接
     */
    public ForumInfo link;
    /**
     * 授权后跳转链接
     */
    public ForumInfo autLink;
    /**
     * 浮窗透明度（0，1）
     */
    public float transparency = 0.6f;
    /**
     * 关闭按钮配置
     */
    public CloseButton closeButton;
    /**
     * 按钮配置
     */
    public ActionButton buttons;
    /**
     * 切换账号按钮配置
     */
    public SwitchAccountButton switchAccountButton;
    /**
     * 法律声明
     */
    public LawContent lawContent;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Both checks must pass, so a code of 200 with an empty result is rejected.
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // True only for the value 1; a missing key reads as 0, which gives false.
        onlyFirst = json.optInt("only_first") == 1;
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcName = json.optString("funcname");
        content = json.optString("content");
        // Missing text keys give an empty string and missing numbers give 0.
        tips = json.optString("tips", "");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        errTips = json.optString("err_tips", "");

        // link and autLink are parsed the same way from separate keys.
        link = new ForumInfo();
        JSONObject jsonforumInfo = json.optJSONObject("link");
        if (jsonforumInfo != null) {
            link.parseJson(jsonforumInfo);
        }

        autLink = new ForumInfo();
        JSONObject autForumInfo = json.optJSONObject("aut_link");
        if (autForumInfo != null) {
            autLink.parseJson(autForumInfo);
        }

        // Transparency stays at 0.6 unless the key holds text. Non-numeric text makes parseFloat
        // throw NumberFormatException out of parse.
        String trans = json.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            transparency = Float.parseFloat(trans);
        }

        closeButton = new CloseButton();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.load(closeButtonJson);
        }

        buttons = new ActionButton();
        // Only the first element of the buttons array is used. An empty array passes null, which
        // load ignores.
        JSONArray buttonsJsonArray = json.optJSONArray("buttons");
        if (buttonsJsonArray != null) {
            buttons.load(buttonsJsonArray.optJSONObject(0));
        }
        switchAccountButton = new SwitchAccountButton();
        JSONObject switchButtonJson = json.optJSONObject("switch_account_button");
        if (switchButtonJson != null) {
            switchAccountButton.load(switchButtonJson);
        }

        lawContent = new LawContent();
        JSONObject lawContentJson = json.optJSONObject("law_content");
        if(lawContentJson!=null){
            lawContent.load(lawContentJson);
        }
    }

    /**
     * Close button with a show flag. load reads the shared fields first, and a missing show key
     * gives false.
     */
    public static class SwitchAccountButton extends CloseButton {
        /**
         * 是否展示切换账号
         */
        public boolean show;

        @Override
        void load(JSONObject json) {
            if (null == json) {
                return;
            }
            super.load(json);
            show = json.optBoolean("show");
        }
    }

    /**
     * Same fields as CloseButton plus url, but not a subclass; a missing popup_id or url becomes
     * an empty string.
     */
    public static class ActionButton {
        /**
         * 按钮文案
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
        /**
         * 跳转链接
         */
        public String url;

        void load(JSONObject json) {
            if (null == json) {
                return;
            }
            name = json.optString("name");
            func = json.optString("func");
            popupId = json.optString("popup_id", "");
            url = json.optString("url","");
        }
    }
    /**
     * Legal notice text. Its load is private yet callable from PopupConfig.parse, because nested
     * classes share access.
     */
    public static class LawContent{
        public String content;
        public String title;
        public String url;
        public String linkText;

        private void load(JSONObject json){
            if(null==json){
                return;
            }
            content = json.optString("content","");
            title = json.optString("title","");
            url = json.optString("url","");
            linkText = json.optString("link_txt","");
        }
    }
}
