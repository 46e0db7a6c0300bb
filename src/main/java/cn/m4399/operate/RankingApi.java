/*
 * Wraps the ranking endpoints list, range, around and submit. Each method builds its own JSON
 * body, and post adds the game key, app version, uid and state, encrypts the whole body with
 * GameService and posts it to BASE_URL plus the path, parsing into RankList. ListCallback turns
 * the returned array into typed items for a DataCallback, while submit only reports success as a
 * Boolean. Local failures are reported with code 3: a body-building error carries the exception
 * message, and an error inside post carries the decode error string.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.api.RankingInfo;
import cn.m4399.operate.api.RoleRank;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排行榜请求：请求体由 GameService 加密，与成就接口相同。
 */
class RankingApi {
    private static final String BASE_URL = "https://archive.4399api.com/ranking/";

    void fetchRankingList(final DataCallback<List<RankingInfo>> callback) {
        // The body starts empty because post adds the common fields; each list element becomes a
        // RankingInfo.
        post("list", new JSONObject(), new ListCallback<RankingInfo>(callback) {
            @Override
            RankingInfo item(JSONObject json) {
                return new RankingInfo(json);
            }
        });
    }

    void fetchRankingRange(String fid, int offset, int limit, int orderIndex,
                           DataCallback<List<RoleRank>> callback) {
        try {
            post("range", new JSONObject().put("ranking_id", fid).put("offset", offset)
                    .put("limit", limit).put("order", orderIndex), new RoleRankCallback(callback));
        } catch (JSONException e) {
            // On a JSONException no request is made, and the caller gets code 3, the exception
            // message and an empty list.
            callback.onResult(3, e.getMessage(), new ArrayList<RoleRank>());
        }
    }

    void fetchRankingAround(String fid, int orderIndex, String innerUid, int valBegin, int valEnd,
                            DataCallback<List<RoleRank>> callback) {
        try {
            post("around", new JSONObject().put("ranking_id", fid).put("order", orderIndex)
                    .put("role_id", innerUid).put("begin", valBegin).put("end", valEnd),
                    new RoleRankCallback(callback));
        } catch (JSONException e) {
            callback.onResult(3, e.getMessage(), new ArrayList<RoleRank>());
        }
    }

    void updateRankingScore(String fid, int orderIndex, String innerUid, String uface, String uname,
                            float val, final DataCallback<Boolean> callback) {
        try {
            // score is a float widened to double. org.json rejects NaN or infinite doubles, which
            // lands in the catch below with code 3 and false.
            post("submit", new JSONObject().put("ranking_id", fid).put("order", orderIndex)
                    .put("role_id", innerUid).put("role_avatar", uface).put("role_name", uname)
                    .put("score", val), new ResultCallback<RankList>() {
                @Override
                public void onResult(Result<RankList> result) {
                    // Success is reported as code 0 with true. A failure keeps the server or local
                    // code and reports false.
                    callback.onResult(result.isSuccess() ? 0 : result.getCode(), result.getMessage(), result.isSuccess());
                }
            });
        } catch (JSONException e) {
            callback.onResult(3, e.getMessage(), false);
        }
    }

    private void post(String path, JSONObject body, ResultCallback<RankList> callback) {
        try {
            // The common fields are written into the caller's body before it is serialised, so
            // they are encrypted together with it.
            body.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                    .put("version", AppUtils.getVersionName2())
                    .put("uid", SdkProvider.getInstance().getUser().uid)
                    .put("state", SdkProvider.getInstance().getUser().state);
            Request.post().setUrl(BASE_URL + path)
                    .addBodyParams(GameService.INSTANCE.encryptParams(body.toString()))
                    .executeTyped(RankList.class, callback);
        } catch (GeneralSecurityException | JSONException e) {
            // A JSON or encryption failure ends before any network call, and the callback gets
            // code 3 with the decode error string.
            callback.onResult(new Result<RankList>(3, false,
                    ResUtils.getStringId("m4399_ope_game_service_error_decode")));
        }
    }

    private abstract static class ListCallback<T> implements ResultCallback<RankList> {
        private final DataCallback<List<T>> callback;

        ListCallback(DataCallback<List<T>> callback) {
            this.callback = callback;
        }

        abstract T item(JSONObject json);

        @Override
        public void onResult(Result<RankList> result) {
            // The same empty list is what a failure passes on, so callers get a non-null list in
            // every case.
            List<T> items = new ArrayList<>();
            if (!result.isSuccess()) {
                callback.onResult(result.getCode(), result.getMessage(), items);
                return;
            }
            // Elements are read with optJSONObject, so a non-object element reaches item as null.
            for (int i = 0; i < result.getData().list.length(); i++) {
                items.add(item(result.getData().list.optJSONObject(i)));
            }
            // Success is reported as code 0, not the server's 200.
            callback.onResult(0, result.getMessage(), items);
        }
    }

    private static class RoleRankCallback extends ListCallback<RoleRank> {
        RoleRankCallback(DataCallback<List<RoleRank>> callback) {
            super(callback);
        }

        @Override
        RoleRank item(JSONObject json) {
            return new RoleRank(json);
        }
    }

    static class RankList implements ResponseParser {
        /**
         * This starts as an empty array, so an answer without a list array parses to zero items.
         */
        JSONArray list = new JSONArray();

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Success needs both an HTTP 200 and a body code of 200.
            return code == 200 && new JsonChecker().addEquals(200, "code").check(response);
        }

        @Override
        public void parse(JSONObject result) {
            JSONArray array = result.optJSONArray("list");
            if (array != null) {
                list = array;
            }
        }
    }
}
