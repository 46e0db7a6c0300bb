/*
 * Fetches, caches and changes a player's achievement list through encrypted POST requests, with
 * the list kept in the RemoteCache base class that is built with the value 30000.
 * uploadAchievement must succeed first: it stores a key made from server_id, role_id and uid.
 * Until a request's key matches it, fetchRemote and updateAchievement answer code 3 without any
 * network call. A successful upload also records lastSubmitTime, which makes isExpired report true
 * until the next list response arrives. updateAchievement patches the matching entry of the last
 * list response with the returned achievement and rarity data.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.api.RankEntry;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.support.data.RemoteCache;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementSync extends RemoteCache<List<RankEntry>> {
    /**
     * Starts empty and is set only after a successful upload. isCachedKey turns an empty key into
     * "00" plus the uid, so an empty key never matches this initial value.
     */
    String cachedKey = ""; // server_id + role_id + uid
    /**
     * Set on every list response, failed or not, and compared with lastSubmitTime in isExpired.
     */
    long lastFetchTime;// 记录上次同步时间

    /**
     * Set only when an upload response reports success.
     */
    long lastSubmitTime;// 记录Submit接口成功的时间

    /**
     * The last parsed list response, overwritten on every list response even when it failed.
     * updateAchievement null-checks it before patching entries.
     */
    AchievementListParser listResponse;// 列表

    public AchievementSync() {
        super(30000);
    }

    @Override
    protected boolean isExpired() {
        // An upload newer than the last fetch makes the cached list stale whatever the base timing
        // says. For example, a fetch at 1000 and an upload at 2000 give true until the next fetch.
        if (lastFetchTime < lastSubmitTime) {
            return true;
        }
        return super.isExpired();
    }

    @Override
    protected void fetchRemote(final JsonMap<String, Object> params, final cn.m4399.operate.support.data.ResultCallback<List<RankEntry>> callback) {

        // The list may only be fetched for the same server, role and user that was uploaded.
        // Otherwise the caller gets code 3 and the not-initialised message.
        String achievementKey = buildAchievementKey(params);
        if (!isCachedKey(achievementKey)) {
            callback.onResult(
                    3,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_achievement_error_not_init")),
                    null);
            return;
        }

        try {
            Request.post()
                    .setUrl("https://api.service.example/achievement/list")
                    .addBodyParams(GameService.INSTANCE.encryptParams(buildRequestBody(params).toString()))
                    .executeTyped(AchievementListParser.class, new ResultCallback<AchievementListParser>() {
                        @Override
                        public void onResult(Result<AchievementListParser> result) {
                            // Updated before the success check, so even a failed fetch ends the
                            // forced expiry caused by an upload.
                            lastFetchTime = System.currentTimeMillis();
                            listResponse = result.getData();

                            // Only the HTTP-level success is checked here. Code 200 is mapped to 0
                            // and any other success code is passed through unchanged along with
                            // the achievement list.
                            if (result.isSuccess()) {
                                // 状态码200时，属于正确状态，排除不同逻辑
                                callback.onResult(
                                        result.getCode() == 200 ? 0 : result.getCode(),
                                        result.getMessage(),
                                        listResponse.achievements);
                                // Event 151 is reported only after the callback has received a
                                // successful list.
                                EventReporter.report(151);
                            } else {
                                callback.onResult(
                                        result.getCode(),
                                        result.getMessage(),
                                        null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            // Encryption or JSON failures while building the body end as code 3 with the
            // decode-error message, and no request is sent.
            callback.onResult(
                    3,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_game_service_error_decode")),
                    null);
        }
    }

    /**
     * Builds the key as server_id + role_id + uid, taken from the body after buildRequestBody has
     * written the current user's uid. optString turns a missing field into "", so server_id "s1",
     * role_id "r7" and uid "42" give "s1r742". On a JSON error the result is "".
     */
    public String buildAchievementKey(JsonMap<String, Object> params) {
        try {
            JSONObject body = buildRequestBody(params);
            String key = body.optString("server_id") + body.optString("role_id") + body.optString("uid");
            return key;
        } catch (JSONException e) {
           return "";
        }
    }

    /**
     * @return true 为可以使用缓存
     */
    public boolean isCachedKey(String key) {
        // An empty key falls back to "00" plus the current uid, so the comparison still depends on
        // the logged-in user.
        if (TextUtils.isEmpty(key)) {
            key = "00" + SdkProvider.getInstance().getUser().uid;
        }
        return cachedKey.equals(key);
    }

    /**
     * Writes the game key, signature hash, version, uid and login state into the object returned
     * for "rawData", then returns that same object. Values the caller set under these names are
     * replaced.
     */
    public JSONObject buildRequestBody(JsonMap<String, Object> params) throws JSONException {
        JSONObject rawData = params.getJsonObject("rawData");
        rawData
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName2())
                .put("uid", SdkProvider.getInstance().getUser().uid)
                .put("state", SdkProvider.getInstance().getUser().state);
        return rawData;
    }

    public void uploadAchievement(final JsonMap<String, Object> params, final DataCallback<Void> callback) {
        // When the same server, role and user were already uploaded, the success-init message is
        // returned at once without a request.
        if (isCachedKey(buildAchievementKey(params))) {
            callback.onResult(0,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_achievement_success_init")),
                    null);
            return;
        }

        // Kept so it can be attached to the 148 report after the response arrives.
        final JSONObject rawData = params.getJsonObject("rawData");

        try {
            Request.post()
                    .setUrl(params.getString("post_url", ""))
                    .addBodyParams(GameService.INSTANCE.encryptParams(buildRequestBody(params).toString()))
                    .executeWithCallback(new ResultCallback<NetworkResponse>() {
                        @Override
                        public void onResult(Result<NetworkResponse> result) {
                            if (result.isSuccess()) {
                                // The key is recomputed from params only after success, so failed
                                // uploads leave the cache key untouched.
                                cachedKey = buildAchievementKey(params);
                                lastSubmitTime = System.currentTimeMillis();
                                // A body code of 126 suppresses event 148. The callback still gets
                                // the HTTP-level code, with 200 mapped to 0.
                                int code = result.getData().getJsonObject().optInt("code");
                                if (code != 126) {
                                    EventReporter.reportWithExtend(148, rawData.toString());
                                }
                                // code = 200时，表示成功
                                callback.onResult(result.getCode() == 200 ? 0 : result.getCode(), result.getMessage(), null);
                            } else {
                                // 接口访问失败，直接将结果返回，不对任何缓存值做操作
                                callback.onResult(result.getCode(), result.getMessage(), null);
                            }

                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            callback.onResult(
                    3,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_game_service_error_decode")),
                    null);
        }
    }

    public void updateAchievement(final JsonMap<String, Object> params, final DataCallback<Void> callback) {
        String achievementKey = buildAchievementKey(params);
        // Changes are only allowed for the server, role and user that were uploaded. Other keys
        // get code 3.
        if (!isCachedKey(achievementKey)) {
            callback.onResult(
                    3,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_achievement_error_not_init")),
                    null);
            return;
        }

        try {
            final JSONObject data = params.getJsonObject("rawData");
            // optString gives "" when achievement_id is absent, and then only an entry whose
            // roleName is "" would match below.
            final String achievementId = data.optString("achievement_id");

            Request.post()
                    .setUrl((String) params.get("post_url"))
                    .addBodyParams(GameService.INSTANCE.encryptParams(buildRequestBody(params).toString()))
                    .executeTyped(AchievementParser.class, new ResultCallback<AchievementParser>() {
                        @Override
                        public void onResult(Result<AchievementParser> result) {
                            if (result.isSuccess()) {
                                AchievementParser parser = result.getData();
                                // Patching and the 149 report need both a cached list and a
                                // response that has both userAchievement and achievementRarity.
                                // Without them the callback still reports success.
                                if (listResponse != null && listResponse.achievements != null &&
                                        parser != null && parser.userAchievement != null && parser.achievementRarity != null) {
                                    EventReporter.reportWithExtend(149, data.toString());
                                    // Event 150 is reported only when gameName is neither empty
                                    // nor "0".
                                    if (!TextUtils.isEmpty(parser.userAchievement.gameName) && !"0".equals(parser.userAchievement.gameName)) {
                                        EventReporter.reportWithExtend(150, data.toString());
                                    }
                                    for (int i = 0; i < listResponse.achievements.size(); i++
                                            ) {
                                        RankEntry rank = listResponse.achievements.get(i);
                                        // The first entry whose roleName equals the achievement id
                                        // gets its game and stats replaced in place. Later matches
                                        // are left alone.
                                        if (rank.roleName.equals(achievementId)) {
                                            rank.game = parser.userAchievement;
                                            rank.stats = parser.achievementRarity;
                                            break;
                                        }
                                    }
                                }
                                // code = 200时，表示成功
                                callback.onResult(result.getCode() == 200 ? 0 : result.getCode(), result.getMessage(), null);
                            } else {
                                // 接口访问失败，直接将结果返回，不对任何缓存值做操作
                                callback.onResult(result.getCode(), result.getMessage(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            callback.onResult(
                    3,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_game_service_error_decode")),
                    null);
        }
    }
}
