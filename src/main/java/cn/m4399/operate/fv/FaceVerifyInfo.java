/*
 * Model behind FaceVerifyStatusDialog: title, content, a help link, and close, change-account,
 * primary and secondary buttons. The two-argument constructor seeds status and title from a
 * FaceVerifyStatus2 and sets a default primary button. parse then overlays server JSON and keeps
 * those defaults wherever the JSON lacks data.
 */
package cn.m4399.operate.fv;

import android.text.TextUtils;

import cn.m4399.operate.support.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public Link link = new Link();
    public FaceVerifyButton closeButton = new FaceVerifyButton();
    public FaceVerifyButton changeAccountButton = new FaceVerifyButton();
    public FaceVerifyButton primaryButton = new FaceVerifyButton();
    public FaceVerifyButton secondaryButton = new FaceVerifyButton();
    /**
     * Stays 4 when the no-argument constructor is used, a value that equals none of the codes 0 to
     * 3.
     */
    public int status = 4;
    public FaceVerifyInfo(int status, String title) {
        this.status = status;
        this.title = title;
        // Maintenance status (code 0) gets a quit-game button with func exit_game. Any other
        // status gets the success-action label with func fv_exit_popup.
        this.primaryButton.name = ResUtils.getString(status == FaceVerifyHelper.FaceVerifyStatus2.maintain.getStatusCode()
                ? ResUtils.stringId("m4399_ope_quit_game")
                : ResUtils.stringId("m4399_ope_fv_status_success_action"));
        this.primaryButton.func = status == FaceVerifyHelper.FaceVerifyStatus2.maintain.getStatusCode()
                ? "exit_game" : "fv_exit_popup";
    }

    public FaceVerifyInfo() {
    }

    public void parse(JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        onlyFirst = jsonObject.optInt("only_first") == 1;
        // Always overwrites the seeded title and content, using empty strings when the keys are
        // missing.
        title = jsonObject.optString("title");
        content = jsonObject.optString("content");
        JSONObject accountJo = jsonObject.optJSONObject("btn_change_account");
        // Null sub-objects leave the change-account, link and close fields at their empty
        // defaults, and the dialog uses those defaults to hide the matching views.
        changeAccountButton.parse(accountJo);
        JSONObject linkJo = jsonObject.optJSONObject("link");
        link.parse(linkJo);
        JSONObject closeJo = jsonObject.optJSONObject("close_button");
        closeButton.parse(closeJo);
        JSONArray buttons = jsonObject.optJSONArray("buttons");
        // A missing array or entry keeps the constructor's default primary button.
        if (buttons != null) {
            if (buttons.length() > 0) {
                primaryButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondaryButton.parse(buttons.optJSONObject(1));
            }
        }
        String icon = jsonObject.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            // Only these four icon names change status, with "face_detect" mapping to limit (3).
            // Any other value keeps the current status.
            switch (icon) {
                case "face_detect_success":
                    status = FaceVerifyHelper.FaceVerifyStatus2.success.getStatusCode();
                    break;
                case "face_detect":
                    status = FaceVerifyHelper.FaceVerifyStatus2.limit.getStatusCode();
                    break;
                case "face_detect_fail":
                    status = FaceVerifyHelper.FaceVerifyStatus2.fail.getStatusCode();
                    break;
                case "face_detect_maintain":
                    status = FaceVerifyHelper.FaceVerifyStatus2.maintain.getStatusCode();
                    break;
            }
        }
    }

    public static class Link {
        public String name;
        public String url;
        public int forumsId;
        public int tid;

        /**
         * forums_id and tid both read 0 when missing.
         */
        private void parse(JSONObject jsonObject) {
            if (null == jsonObject) {
                return;
            }

            this.url = jsonObject.optString("url");
            this.name = jsonObject.optString("name");
            this.forumsId = jsonObject.optInt("forums_id");
            this.tid = jsonObject.optInt("tid", 0);
        }

    }
}
