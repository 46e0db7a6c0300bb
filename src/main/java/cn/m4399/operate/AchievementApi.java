package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.api.RankEntry;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance. Each public call runs checkParams before it builds or sends a request.
 */
public class AchievementApi {
    private static final String POST_URL_KEY = "post_url";

    /**
     * Only listWithParams uses this sender. Every other call goes through requestSender.
     */
    private final SecureDataRequest listSender = new SecureDataRequest();
    private final AchievementSync requestSender = new AchievementSync();

    private static final AchievementApi instance = new AchievementApi();

    private AchievementApi() {
    }

    public static AchievementApi getInstance() {
        return instance;
    }

    /**
     * The four fields go into one JSON object stored under "rawData". If a JSONException occurs,
     * the map is returned without a "rawData" entry.
     */
    private JsonMap<String, Object> buildParams(
            String serverId, String characterId, String achievementId, int step) {
        JsonMap<String, Object> params = new JsonMap<>();
        try {
            JSONObject data = new JSONObject()
                    .put("server_id", serverId)
                    .put("role_id", characterId)
                    .put("achievement_id", achievementId)
                    .put("step", step);
            params.put("rawData", data);
        } catch (JSONException ignored) {

        }

        return params;
    }

    /**
     * Checks run in order and stop at the first failure. Every failure reports code 3 with null
     * data, except a null callback, which is only logged. Empty varargs skip the id check.
     */
    private <T> boolean checkParams(DataCallback<T> callback, String... params) {
        if (callback == null) {
            Log.e(SdkProvider.LIBRARY_NAME, "OpeDataListener listener cannot be null");
            return false;
        }

        if (!Initializer.isInitialized()) {
            callback.onResult(3, SdkProvider.LIBRARY_NAME + " not initialized", null);
            return false;
        }

        if (params != null && params.length > 0) {
            for (String param : params) {
                // isEmpty is true for both null and "", so a null id fails here too.
                if (TextUtils.isEmpty(param)) {
                    callback.onResult(3,
                            ResUtils.getString2(ResUtils.getStringId(
                                    "m4399_ope_main_empty_no_inited")), null);
                    return false;
                }
            }
        }

        if (!GameService.INSTANCE.isReady()) {
            callback.onResult(3,
                    ResUtils.getString2(ResUtils.getStringId(
                            "m4399_ope_achievement_error_not_init")), null);
            return false;
        }

        if (!SdkProvider.getInstance().isUserValid()) {
            callback.onResult(3,
                    ResUtils.getString2(ResUtils.getStringId(
                            "m4399_ope_user_invalid")), null);
            return false;
        }

        return true;
    }

    private void postInitialize(JsonMap<String, Object> params, DataCallback<Void> callback) {
        // No ids are passed, so this checks only the callback, initialization, the bridge and the
        // user.
        if (!checkParams(callback)) {
            return;
        }

        // The target URL travels inside the same params map as rawData, under POST_URL_KEY.
        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/initialize");
        requestSender.uploadAchievement(params, callback);
    }

    /**
     * The URL entry is written into the map the caller passed in.
     */
    public void listWithParams(JsonMap<String, Object> params,
                               DataCallback<List<RankEntry>> callback) {
        if (!checkParams(callback)) {
            return;
        }

        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/list");
        listSender.get(params, callback);
    }

    public void setCredential(String sign) {
        GameService.INSTANCE.initCrypto(sign);
    }

    /**
     * This method gets players' achievements list.
     *
     * @param serverId    Server id of the in-game use.
     * @param characterId Role id of the in-game use.
     * @param callback    Result callback
     */
    public void listByRole(String serverId, String characterId,
                           DataCallback<List<RankEntry>> callback) {
        // Only the server and role ids are required. The achievement id and step go out as "" and
        // 0.
        if (!checkParams(callback, serverId, characterId)) {
            return;
        }

        JsonMap<String, Object> params = buildParams(serverId, characterId, "", 0);
        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/list");
        requestSender.get(params, callback);
    }

    /**
     * The player makes progress in the achievement.
     *
     * @param serverId    Server id of the in-game user.
     * @param characterId Role id of the in-game user.
     * @param callback    Result callback
     */
    public void growSteps(String serverId, String characterId, String achievementId, int steps,
                          DataCallback<Void> callback) {
        // Unlike reachAchievement and makeSteps, an empty achievementId passes the check here.
        if (!checkParams(callback, serverId, characterId)) {
            return;
        }

        JsonMap<String, Object> params = buildParams(
                serverId, characterId, achievementId, steps)
                .putItem(POST_URL_KEY, "https://archive.4399api.com/achievement/grow-steps");
        requestSender.updateAchievement(params, callback);
    }

    /**
     * Checks the cached record key of the role.
     *
     * @param serverId    Server id of the in-game user.
     * @param characterId Role id of the in-game user.
     * @return Whether the record key of the role is cached.
     */
    public boolean hasRecord(String serverId, String characterId) {
        // The callback does nothing, so a failed check shows only as a false return.
        if (!checkParams(new DataCallback<NetworkResponse>() {
            @Override
            public void onResult(int code, @Nullable String message, @Nullable NetworkResponse data) {

            }
        }, serverId, characterId)) {
            return false;
        }

        // Plain concatenation with no separator, as AchievementSync caches it. Server "1" with
        // role "23" and server "12" with role "3" both give "123" plus the uid.
        String hasRecordKey = serverId + characterId
                + SdkProvider.getInstance().getUser().uid;
        return requestSender.isCachedKey(hasRecordKey);
    }

    /**
     * Initializes the achievement data of the role.
     *
     * @param serverId    Server id of the in-game user.
     * @param characterId Role id of the in-game user.
     * @param callback    Result callback
     */
    public void initialize(String serverId, String characterId, DataCallback<Void> callback) {
        // These ids are checked here. postInitialize then runs checkParams again without them.
        if (!checkParams(callback, serverId, characterId)) {
            return;
        }

        JsonMap<String, Object> params = buildParams(serverId, characterId, "", 0);
        postInitialize(params, callback);
    }

    /**
     * Reports the achievement as reached for the player.
     *
     * @param serverId    Server id of the in-game user.
     * @param characterId Role id of the in-game user.
     * @param callback    Result callback
     */
    public void reachAchievement(String serverId, String characterId, String achievementId,
                                 int steps, DataCallback<Void> callback) {
        // Here the achievement id is required as well as the server and role ids.
        if (!checkParams(callback, serverId, characterId, achievementId)) {
            return;
        }

        JsonMap<String, Object> params = buildParams(
                serverId, characterId, achievementId, steps)
                .putItem(POST_URL_KEY, "https://archive.4399api.com/achievement/reach");
        requestSender.updateAchievement(params, callback);
    }

    /**
     * The player makes progress on an achievement.
     *
     * @param serverId    Server id of the in-game user.
     * @param characterId Role id of the in-game user.
     * @param callback    Result callback
     */
    public void makeSteps(String serverId, String characterId, String achievementId, int steps,
                          DataCallback<Void> callback) {
        if (!checkParams(callback, serverId, characterId, achievementId)) {
            return;
        }

        JsonMap<String, Object> params = buildParams(
                serverId, characterId, achievementId, steps)
                .putItem(POST_URL_KEY, "https://archive.4399api.com/achievement/make-steps");
        requestSender.updateAchievement(params, callback);
    }
}
