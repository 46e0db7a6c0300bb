/*
 * Fetches one of four friend-related lists from the game API and hands the parsed result to a
 * status-code callback. The "type" parameter picks the page (0 following, 1 follower, 2 list, 3
 * blackList) and, with it, the parser class that turns the JSON response into items. Each request
 * carries the game key and user state, and the follower page also carries a page number. Outcomes
 * are mapped to codes: 0 for success, 184 for a server error, and 3 for anything else.
 */
package cn.m4399.operate;

import java.util.HashMap;

import org.json.JSONObject;

import cn.m4399.operate.api.ApiItem;
import cn.m4399.operate.api.ApiModels;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.data.ResultCallback;
import cn.m4399.operate.support.network.Request;

public class FriendListFetcher<T extends ApiModels> {
    /**
     * Indexed by the parsed type; the order must match the switch below that chooses the parser
     * for each index.
     */
    private static final String[] pages = new String[]{
            "friend-following.html", "friend-follower.html",
            "friend-list.html", "friend-blackList.html"};

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fetch(JsonMap<String, Object> params, final ResultCallback<ApiModels> callback) {
        String type = (String) params.get("type");

        // A null or single-space type fails with code 3 before any request is made.
        if (" ".equals(type) || type == null) {
            callback.onResult(3, "Type error:for input string: \" \"",
                    null);
            return;
        }

        int which = Integer.parseInt(type);
        // E.g. type "4" parses to 4, which is past the last index 3, so the callback gets code 3
        // with a message naming the input.
        if (which < 0 || which >= pages.length) {
            callback.onResult(3, "Type error:for input string: \"" + type + "\"", null);
            return;
        }
        Class respType = FriendListResult.class;

        // Indexes 0 and 2 share the styled-item parser, while the follower and blacklist pages
        // each have their own.
        switch (which) {
            case 0:
                respType = FriendListResult.class;
                break;
            case 1:
                respType = FriendFollowerResult.class;
                break;
            case 2:
                respType = FriendListResult.class;
                break;
            case 3:
                respType = FriendBlackListResult.class;
                break;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("game_key", SdkProvider.getInstance().getServerInfo().gameKey);
        map.put("state", SdkProvider.getInstance().getUser().state);
        // Only the follower page is paged; if params has no page entry, the value sent is the
        // string "null".
        if (which == 1) {
            map.put("page", String.valueOf(params.get("page")));
        }

        Request.post()
                .setUrl("https://m.gameapi.example/openapiv2/" + pages[which])
                .addBodyParams(map)
                .executeTyped(respType, new cn.m4399.operate.support.ResultCallback<ArrayResponse>() {
                    @Override
                    public void onResult(Result<ArrayResponse> result) {
                        if (result.isSuccess()) {
                            callback.onResult(0,
                                    result.getMessage(), result.getData());
                        } else {
                            // Server errors are kept apart from other failures as code 184.
                            if (result.isServerError()) {
                                callback.onResult(184,
                                        result.getMessage(), null);
                            } else {
                                callback.onResult(3,
                                        result.getMessage(), null);
                            }
                        }
                    }
                });
    }

    private static class FriendListResult extends ArrayResponse {
        @Override
        public void parse(JSONObject json) {
            super.parse(json);

            if (data == null) return;

            // Cleared first so the list holds only this response's items; array entries that are
            // not JSON objects are skipped.
            styledItems.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                // isfriend counts as true only for the exact string "1".
                styledItems.add(new ApiModels.StyledItem(
                        obj.optString("pt_uid"),
                        obj.optString("isfriend").equals("1"),
                        obj.optString("dateline"),
                        obj.optString("facetime"),
                        obj.optString("nick"), obj.optString("sface")));
            }
        }
    }

    private static class FriendFollowerResult extends ArrayResponse {
        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            // hasMore is true only when "more" is 1, and a missing field reads as 0; pageCount
            // copies the count left by super.parse.
            hasMore = (json.optInt("more", 0) == 1);
            pageCount = count;

            if (data == null) return;

            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                editableItems.add(new ApiModels.EditableItem(
                        obj.optString("pt_uid"),
                        obj.optString("facetime"), obj.optString("nick"),
                        obj.optString("sface"), obj.optString("isfriend").equals("1")));
            }
        }
    }

    private static class FriendBlackListResult extends ArrayResponse {
        @Override
        public void parse(JSONObject json) {
            super.parse(json);

            if (data == null) return;

            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                // Blacklist entries keep only pt_uid, nick and sface, and are appended to
                // apiItems.
                apiItems.add(new ApiItem(obj.optString("pt_uid"),
                        obj.optString("nick"), obj.optString("sface")));
            }
        }
    }
}
