/*
 * Parses a popup-config response into session fields (token, interval, remaining time and a
 * verification flag), one slot per built-in popup type from pop_config, a countdown schedule of
 * float popups, an offline announcement, and a map of extra popups keyed by id. parse fills the
 * typed fields first and then builds otherPopups from other_popups. Finally it adds the pop_config
 * announcement, float and login-tip popups under their own ids, but only where those ids are free,
 * so an entry in other_popups with the same id wins. isSuccess looks only at the state.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.fv.FaceVerifyDialogInfo;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyTipInfo;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * 弹窗配置：解析 pop_config、countdown、offline 和 other_popups。
 */
public class PopupConfig3 implements ResponseParser {
    public String token;
    public int interval;
    public int timeRemaining;
    /**
     * True only when verify_status and idcard_status both equal 1; a missing key counts as 0.
     */
    public boolean idVerified;

    /**
     * Set from the last pop_config entry of type 1, so a later entry of the same type replaces an
     * earlier one; the same holds for the other typed popup fields below.
     */
    public Notice dialogPopup;
    public NoticeInfo floatPopup;
    public LoginConfig tipPopup;
    public PopupConfig fullscreenPopup;
    public PopupResponse notePopup;
    public FaceVerifyTipInfo bindPopup;
    public FaceVerifyInfo guidePopup;

    /**
     * Set only when offline is an object whose type is 1.
     */
    public Notice offlinePopup;

    /**
     * Null unless countdown is a non-empty array.
     */
    public Countdown countdown;

    /**
     * Always a fresh map after parse, even when other_popups is absent; its values are of several
     * popup model types, chosen by each entry's type.
     */
    public Map<String, Object> otherPopups;

    public static class Countdown {
        /**
         * Keyed by moment value, so when a moment repeats, only the last popup is kept here while
         * moments lists the value twice.
         */
        public SparseArray<NoticeInfo> popupsByMoment = new SparseArray<>();
        /**
         * Holds moments in array order, one per accepted entry, including -1 for an entry without
         * a moment key.
         */
        public List<Integer> moments = new ArrayList<>();

        /**
         * Keeps only object entries of type 2; a skipped entry adds nothing to either collection.
         */
        private void parseMoments(JSONArray countdown) {
            int length = countdown.length();
            for (int i = 0; i < length; i++) {
                JSONObject moment = countdown.optJSONObject(i);
                if (moment == null) {
                    continue;
                }

                // 2:Float
                if (moment.optInt("type") != 2) {
                    continue;
                }

                // moment
                int momentValue = moment.optInt("moment", -1);

                // data
                NoticeInfo noticeInfo = new NoticeInfo();
                noticeInfo.parseJson(moment);

                // Entries {type 2, moment 300} and {type 1, moment 60} yield moments [300] and a
                // single popup stored under key 300.
                moments.add(momentValue);
                popupsByMoment.put(momentValue, noticeInfo);
            }
        }
    }

    @Override
    public void parse(JSONObject response) {
        // token
        token = response.optString("token");

        // interval
        interval = response.optInt("interval");

        // time_remaining
        timeRemaining = response.optInt("time_remaining");

        // verify_status and idcard_status
        idVerified = response.optInt("verify_status", 0) == 1
                && response.optInt("idcard_status", 0) == 1;

        // pop_config
        JSONArray supportedPopups = response.optJSONArray("pop_config");
        // A missing or empty pop_config leaves the typed popup fields untouched.
        if (supportedPopups != null && supportedPopups.length() > 0) {
            // 分别解析
            int length = supportedPopups.length();
            for (int i = 0; i < length; i++) {
                JSONObject popup = supportedPopups.optJSONObject(i);
                if (popup == null) {
                    continue;
                }

                // Type values outside 1 to 7 are ignored.
                int type = popup.optInt("type");
                if (type == 1) {
                    // 1:Announcement
                    dialogPopup = new Notice();
                    dialogPopup.parseButtons(popup);
                } else if (type == 2) {
                    // 2:Float
                    floatPopup = new NoticeInfo();
                    floatPopup.parseJson(popup);
                } else if (type == 3) {
                    // 3:Login Tips
                    tipPopup = new LoginConfig();
                    tipPopup.parse(popup);
                } else if (type == 4) {
                    // 4:fullscreen
                    fullscreenPopup = new PopupConfig();
                    fullscreenPopup.parse(popup);
                } else if (type == 5) {
                    // 5:Note
                    notePopup = new PopupResponse();
                    notePopup.parse(popup);
                } else if (type == 6) {
                    // 6:人脸绑定提醒
                    bindPopup = new FaceVerifyTipInfo();
                    bindPopup.parse(popup);
                } else if (type == 7) {
                    // 7:人脸认证引导
                    guidePopup = new FaceVerifyInfo();
                    guidePopup.parse(popup);
                }
            }
        }

        // countdown
        JSONArray countdown = response.optJSONArray("countdown");
        if (countdown != null && countdown.length() > 0) {
            this.countdown = new Countdown();
            this.countdown.parseMoments(countdown);
        }

        // offline
        JSONObject offline = response.optJSONObject("offline");
        if (offline != null) {
            if (offline.optInt("type") == 1) {
                // Announcement only
                this.offlinePopup = new Notice();
                this.offlinePopup.parseButtons(offline);
            }
        }

        // other_popups
        JSONObject  othersPopupsObj = response.optJSONObject("other_popups");
        // Created before the null check, so callers and the merge at the end can always query it.
        otherPopups = new HashMap<>();

        if (othersPopupsObj != null) {
            Iterator<String> keys = othersPopupsObj.keys();
            while (keys.hasNext()) {
                String id = keys.next();

                // 当前配置的 json 对象
                JSONObject  otherPopupObj = othersPopupsObj.optJSONObject(id);
                // A value under an id that is not a JSON object is skipped.
                if (otherPopupObj == null) {
                    continue;
                }

                // 获取类型
                int type = otherPopupObj.optInt("type");

                // Unlike pop_config, type 1 here builds an AnnouncementItem, type 5 builds a
                // Notice, and type 8 is also accepted; any other type leaves the id out of the
                // map.
                if (type == 1) {
                    // 1:Announcement
                    AnnouncementItem announcementItem = new AnnouncementItem();
                    announcementItem.parseButtons(otherPopupObj);
                    otherPopups.put(id, announcementItem);
                } else if (type == 2) {
                    // 2:Float
                    NoticeInfo noticeInfo = new NoticeInfo();
                    noticeInfo.parseJson(otherPopupObj);
                    otherPopups.put(id, noticeInfo);
                } else if (type == 3) {
                    // 3:Login Tips
                    LoginConfig loginCfgInfo = new LoginConfig();
                    loginCfgInfo.parse(otherPopupObj);
                    otherPopups.put(id, loginCfgInfo);
                } else if (type == 4) {
                    // 4:fullscreen
                    PopupConfig fullPageCfgInfo = new PopupConfig();
                    fullPageCfgInfo.parse(otherPopupObj);
                    otherPopups.put(id, fullPageCfgInfo);
                } else if (type == 5) {
                    // 5:Note
                    Notice noteModel = new Notice();
                    noteModel.parseButtons(otherPopupObj);
                    otherPopups.put(id, noteModel);
                } else if (type == 6) {
                    // 6:绑定提醒
                    FaceVerifyTipInfo faceVerifyTipInfo = new FaceVerifyTipInfo();
                    faceVerifyTipInfo.parse(otherPopupObj);
                    otherPopups.put(id, faceVerifyTipInfo);
                } else if (type == 7) {
                    // 7:人脸认证引导
                    FaceVerifyInfo faceVerifyInfo = new FaceVerifyInfo();
                    faceVerifyInfo.parse(otherPopupObj);
                    otherPopups.put(id, faceVerifyInfo);
                } else if (type == 8) {
                    // 8:人脸认证弹窗
                    FaceVerifyDialogInfo dialogInfo = new FaceVerifyDialogInfo();
                    dialogInfo.parse(otherPopupObj);
                    otherPopups.put(id, dialogInfo);
                }
            }
        }

        // 集中处理弹窗
        if (dialogPopup != null && !TextUtils.isEmpty(dialogPopup.id) && !otherPopups.containsKey(dialogPopup.id)) {
            // Reached only when the announcement has a non-empty id that other_popups did not
            // already use.
            otherPopups.put(dialogPopup.id, dialogPopup);
        }
        // The float and login-tip popups follow the same rule; the fullscreen, note and face
        // popups from pop_config are never added to the map.
        if (floatPopup != null && !TextUtils.isEmpty(floatPopup.id) && !otherPopups.containsKey(floatPopup.id)) {
            otherPopups.put(floatPopup.id, floatPopup);
        }
        if (tipPopup != null && !TextUtils.isEmpty(tipPopup.id) && !otherPopups.containsKey(tipPopup.id)) {
            otherPopups.put(tipPopup.id, tipPopup);
        }
    }

    @Override
    public boolean isSuccess(int state, JSONObject raw) {
        // The body is not inspected, so any response with state 200 counts as a success.
        return state == 200;
    }
}
