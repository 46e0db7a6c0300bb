/*
 * Talks to the notice service. requestNotices posts device parameters plus the user's state and
 * has the reply parsed into NoticeData. closeNotice posts the ids to close on a background thread
 * and reports nothing back. NoticeData is the response parser: isSuccess judges the reply and
 * saves its "connects" object, and parse builds a NoticeConfig and one NoticeItem per list entry.
 * Each NoticeItem appends its id to the enclosing NoticeData's ids while parsing, which is how the
 * caller later knows which notices to close.
 */
package cn.m4399.operate.account.notice;

import androidx.annotation.NonNull;

import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NoticeApi {
    private static final String NOTICE_LIST_URL = "https://api.sdk.example/openapiv2/complaint-noticeList.html";
    private static final String CLOSE_NOTICE_LIST_URL = "https://api.sdk.example/openapiv2/complaint-closeNoticeList.html";

    static void requestNotices(ResultCallback<NoticeData> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // The user's state is added to the map returned for the device parameters before posting.
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post()
                .setUrl(NOTICE_LIST_URL)
                .addBodyParams(params)
                .executeTyped(NoticeData.class, callback);
    }

    static void closeNotice(String ids) {
        // The request runs on its own thread and its result is not examined, so the caller neither
        // waits nor learns the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                // ids comes in List.toString form; stripping the brackets turns "[12, 34]" into
                // "12, 34", which is sent as nid.
                params.put("nid", ids.replace("[", "").replace("]", ""));
                Request.post()
                        .setUrl(CLOSE_NOTICE_LIST_URL)
                        .addBodyParams(params)
                        .executeForResult();
            }
        }).start();
    }

    static class NoticeData implements ResponseParser {
        NoticeConfig config;
        List<NoticeItem> items;
        /**
         * Filled only by NoticeItem.fromJson, one id per parsed item in list order; parse does not
         * reset it.
         */
        ArrayList<String> ids = new ArrayList();


        @Override
        public boolean isSuccess(int code, JSONObject jsonRoot) {
            // connects is saved whenever present, before the code check, so it is stored even for
            // a reply then judged a failure.
            JSONObject data = jsonRoot.optJSONObject("connects");
            if (data != null) {
                EncryptedPrefs.writeString(CouponManager.getInstance().getConnectsKey(), String.valueOf(data));
            }
            // Success needs code 200 and a result that is present and not JSON null.
            return jsonRoot.optInt("code") == 200 && !jsonRoot.isNull("result");
        }

        @Override
        public void parse(JSONObject jsonRoot) {
            config = new NoticeConfig();
            JSONObject configJson = jsonRoot.optJSONObject("config");
            // A missing config object leaves darkMode false and frequency null, because fromJson
            // ignores null input.
            config.fromJson(configJson);

            JSONArray array = jsonRoot.optJSONArray("list");
            items = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    NoticeItem item = new NoticeItem();
                    try {
                        // If array.get throws, the error is printed and the empty item is still
                        // added, so items keeps one slot per position while ids skips that entry.
                        item.fromJson((JSONObject) array.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.add(item);
                }
            }
        }

        @NonNull
        @Override
        public String toString() {
            // JSON-like text for logging; it calls config.toString directly, so it expects parse
            // to have run first.
            return "{" +
                    "\"config\" : " + config.toString() +
                    ", \"list\" : " + items.toString() +
                    ", \"ids\" : " + "\"" + ids.toString() + "\"" +
                    "} ";
        }

        class NoticeConfig {
            boolean darkMode;
            Frequency frequency;

            public NoticeConfig() {
            }

            public void fromJson(JSONObject jsonData) {
                if (jsonData != null) {
                    darkMode = jsonData.optBoolean("dark_mode");
                    frequency = new Frequency();
                    // frequency is created whenever config exists; a missing frequency object
                    // leaves switchState 0, text null and expireTime 0.
                    frequency.fromJson(jsonData.optJSONObject("frequency"));
                }
            }

            @NonNull
            @Override
            public String toString() {
                return "{" +
                        "\"darkMode\" : " + darkMode +
                        ", \"frequency\" : " + frequency +
                        "} ";
            }

            class Frequency {
                int switchState;
                String text;
                long expireTime;

                public Frequency() {
                }

                public void fromJson(JSONObject jsonData) {
                    if (jsonData != null) {
                        // The JSON key switch feeds switchState; within a present object, missing
                        // keys give 0, empty text and 0.
                        switchState = jsonData.optInt("switch");
                        text = jsonData.optString("text", "");
                        // expire is in seconds; the caller compares it with the current time
                        // divided by 1000.
                        expireTime = jsonData.optLong("expire");
                    }
                }

                @NonNull
                @Override
                public String toString() {
                    return "{" +
                            "\"switched\" : " + switchState +
                            ", \"text\" : " + "\"" + text + "\"" +
                            ", \"expire\" : " + expireTime +
                            "} ";
                }
            }

        }

        class NoticeItem {
            String id;
            String title;
            String subTitle;
            String content;
            Banner banner;
            JSONObject enter;

            public NoticeItem() {
            }


            public void fromJson(JSONObject jsonData) {
                this.id = jsonData.optString("id");
                // Adds to the enclosing NoticeData's ids; a missing id adds an empty string.
                ids.add(id);
                this.title = jsonData.optString("title");
                this.subTitle = jsonData.optString("sub_title");
                this.content = jsonData.optString("content");
                this.enter = jsonData.optJSONObject("enter");

                // banner always exists so toString can use it. Only the first array entry is read;
                // any error there is logged and leaves url null.
                banner = new Banner();
                try {
                    JSONArray array = jsonData.optJSONArray("banner");
                    if (array != null) {
                        JSONObject bannerJson = (JSONObject) array.get(0);
                        banner.fromJson(bannerJson);
                    }
                } catch (Throwable e) {
                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                }

            }

            @NonNull
            @Override
            public String toString() {
                return "{" +
                        "\"id\" : " + "\"" + id + "\"" +
                        ", \"title\" : " + "\"" + title + "\"" +
                        ", \"sub_title\" : " + "\"" + subTitle + "\"" +
                        ", \"content\" : " + "\"" + content + "\"" +
                        ", \"banner\" : " + banner.toString() +
                        "} ";
            }

            class Banner {
                String url;

                public Banner() {
                }

                public void fromJson(JSONObject jsonData) {
                    // An entry without url gets an empty string, not null.
                    this.url = jsonData.optString("url", "");
                }

                @NonNull
                @Override
                public String toString() {
                    return "{" +
                            "\"url\" : " + "\"" + url + "\"" +
                            "} ";
                }
            }
        }


    }
}
