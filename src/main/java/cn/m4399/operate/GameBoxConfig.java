/*
 * Holds game box settings copied from one JSON object. parse reads the top-level URLs and card
 * text, the texts under "tips" and the versions under "mini_versions". It then builds two
 * PromptConfig and two InstallTipConfig objects. The four nested configs are replaced on every
 * parse, while fields of a missing "tips" or "mini_versions" section keep whatever they held
 * before.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxConfig {
    public String loginEntry;
    public String switchEntry;

    String apkDownloadUrl;
    String logo; // 产品 logo 图标
    String cardImageUrl; // 广告卡片宣传图片
    String cardContent; // 广告卡片宣传文字

    String forumFrom; // 社区默认消息提示语
    String giftFrom; // 礼包默认消息提示语
    String strategyFrom; // 攻略默认消息提示语
    String gameDetailFrom; // 官网默认消息提示语
    String defaultFrom;// 为空时的描述
    String downloadMsgAsk, launchFrom, downloadUrl;// 下载询问提示语
    String couponFrom; // 涉及到下载券的提示语;
    String quitTitle;
    String postPublishFrom; // 常见问题
    String miniDefaultVersion; // 小程序默认版本号
    String miniWelfareVersion; // 小程序福利版本号
    String miniChatVersion;    // 小程序聊天版本号

    PromptConfig download; // 显示对话提示框Dialog
    PromptConfig upgrade; // 显示对话提示框Dialog
    InstallTipConfig downloadTip; // 下载提示配置
    InstallTipConfig installTip; // 安装提示配置

    void parse(JSONObject res) {
        // optString returns its default for a missing key, so these fields are overwritten on
        // every parse.
        apkDownloadUrl = res.optString("apk_download_url");
        logo = res.optString("logo");
        cardImageUrl = res.optString("card");
        cardContent = res.optString("card_content");

        final JSONObject tips = res.optJSONObject("tips");
        if (tips != null) {
            forumFrom = tips.optString("game_box_game_forum_msg");
            giftFrom = tips.optString("game_box_gift_bag_msg");
            strategyFrom = tips.optString("game_box_user_raiders_msg");
            gameDetailFrom = tips.optString("game_box_website_msg");
            defaultFrom = tips.optString("game_box_empty_description");
            // One key fills three fields: downloadUrl, launchFrom and downloadMsgAsk all end up
            // with the same text.
            downloadUrl = launchFrom = downloadMsgAsk = tips.optString("game_box_down_msg_ask");
            couponFrom = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            postPublishFrom = tips.optString("game_box_qa");
            loginEntry = tips.optString("game_box_login");
            switchEntry = tips.optString("game_box_switch");
        }

        JSONObject miniVersions = res.optJSONObject("mini_versions");
        if (miniVersions != null) {
            miniDefaultVersion = miniVersions.optString("default");
            miniWelfareVersion = miniVersions.optString("welfare");
            miniChatVersion = miniVersions.optString("chat");
        }

        // Built even when the key is absent; each constructor accepts null and then keeps its
        // initial values.
        download = new PromptConfig(res.optJSONObject("download"));
        upgrade = new PromptConfig(res.optJSONObject("upgrade"));
        downloadTip = new InstallTipConfig(res.optJSONObject("download_tip"));
        installTip = new InstallTipConfig(res.optJSONObject("install_tip"));
    }

    /**
     * Dialog texts: "title", "tips" for content, button 0's name for cancelText and button 1's
     * name for confirmText. A null object, missing buttons or a missing button leaves the matching
     * fields null.
     */
    static class PromptConfig {
        String title;
        String content;
        String cancelText;
        String confirmText;

        PromptConfig(JSONObject res) {
            if (res != null) {
                title = res.optString("title");
                content = res.optString("tips");
                JSONArray buttons = res.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject leftBtn = buttons.optJSONObject(0);
                    if (leftBtn != null) cancelText = leftBtn.optString("name");
                    JSONObject rightBtn = buttons.optJSONObject(1);
                    if (rightBtn != null) confirmText = rightBtn.optString("name");
                }
            }
        }
    }

    /**
     * Tip texts start as empty strings and installCount at 0, and they keep those values when the
     * object is null; left_button fills actionText and right_button fills installNowText.
     */
    static class InstallTipConfig {
        String title = "";
        String button = "";
        String actionText = "";
        String installNowText = "";
        String cardTitle = "";
        int installCount;

        InstallTipConfig(JSONObject res) {
            if (res != null) {
                title = res.optString("title");
                button = res.optString("button");
                actionText = res.optString("left_button");
                installNowText = res.optString("right_button");
                cardTitle = res.optString("card_title");
                installCount = res.optInt("install_count");
            }
        }
    }
}
