/*
 * Holds the values of an addiction-limit notice parsed from a JSON response: spending limits, a
 * tip, a detail link, up to two buttons, and before-start countdown texts and timing. parseFrom
 * fills the fields, and they keep their defaults until it has run with a response that has a data
 * object.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AddictionModel {
    private String oneLimitMoney;
    private String monthLimitMoney;
    public String tips;
    public boolean isShowDetail;
    public String detailUrl;

    public int buttonNum;
    public int forumsId;
    public String button1Content;
    public String button2Content;

    public long beforeStart;
    public long beforeStartCountdown;

    public String beforeStartText;
    public String beforeStartFormat;

    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;

    /**
     * Default opacity of 0.6. It is kept whenever the response gives no transparency text.
     */
    public float transparency = 0.6f;

    /**
     * Does nothing when data is absent, so every field keeps its previous value. The limit, tip,
     * detail and button fields come from data, while the before-start and transparency fields are
     * read from the top-level object.
     */
    void parseFrom(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            oneLimitMoney = data.optString("one_limit_money");
            monthLimitMoney = data.optString("month_limit_money");
            tips = data.optString("tips");
            isShowDetail = data.optInt("is_show_detail") == 1;
            detailUrl = data.optString("detail_url");

            buttonNum = data.optInt("button_num");
            forumsId = data.optInt("forums_id");
            button1Content = data.optString("button1_content");
            // The second button text is filled only when buttonNum is exactly 2; for 1 or 3 it
            // becomes empty.
            button2Content = buttonNum == 2 ? data.optString("button2_content") : "";
            beforeStart = json.optLong("before_start");

            beforeStartFormat = json.optString("before_start_format");

            beforeStartTitle = json.optString("before_start_title");
            beforeStartCountdownTitle = json.optString("before_start_countdown_title");
            beforeStartCountdownFormat = json.optString("before_start_countdown_format");
            beforeStartCountdown = json.optLong("before_start_countdown");
            beforeStartText = json.optString("before_start_text");
            String transparencyText = json.optString("transparency");
            if (!TextUtils.isEmpty(transparencyText)) {
                // Non-numeric text such as "abc" makes parseFloat throw NumberFormatException out
                // of parseFrom.
                transparency = Float.parseFloat(transparencyText);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Lists only the limit, tip, detail and button fields; the before-start values and
        // transparency are left out.
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + isShowDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}
