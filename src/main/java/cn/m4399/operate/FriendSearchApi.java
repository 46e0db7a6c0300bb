/*
 * Searches for friends by posting the game key, the current user's state and the search term (sent
 * as uid) to the friend-search endpoint. The reply is parsed into FriendSearchResponse, whose
 * parse fills the inherited countedItems from the result array. The DataCallback gets code 0 with
 * that response only when both the request and the body code succeed. Otherwise it gets code 3
 * with the message and null data.
 */
package cn.m4399.operate;

import java.util.HashMap;

import org.json.JSONObject;

import cn.m4399.operate.api.ApiModels;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.support.network.Request;

/**
 * 搜索好友
 */
public class FriendSearchApi {
    /*
     * 好友搜索地址
     */
    private static final String FRIEND_SEARCH_URL = "https://api.example/openapiv2/friend-search.html";

    /**
     * 好友搜索
     */
    public void searchFriends(String nick, final DataCallback<ApiModels> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // 游戏唯一标识
        params.put("game_key", SdkProvider.getInstance().getServerInfo().gameKey);
        // 用户唯一凭证
        params.put("state", SdkProvider.getInstance().getUser().state);
        // 搜索用好友标识
        params.put("uid", nick);

        Request.post()
                .setUrl(FRIEND_SEARCH_URL)
                .addBodyParams(params)
                .executeTyped(FriendSearchResponse.class, new ResultCallback<FriendSearchResponse>() {
                    @Override
                    public void onResult(Result<FriendSearchResponse> result) {
                        // Both checks must pass: a request that succeeded at transport level but
                        // whose body code isn't 200 still reports 3.
                        if (!result.isSuccess() || result.getCode() != 200) {
                            callback.onResult(3, result.getMessage(), null);
                            return;
                        }

                        callback.onResult(0, result.getMessage(), result.getData());
                    }
                });
    }

    /**
     * 好友搜索结果及状态
     */
    private static class FriendSearchResponse extends ArrayResponse {

        @Override
        public void parse(JSONObject resp) {
            // A missing result array leaves countedItems empty, and entries that are not objects
            // are skipped.
            data = resp.optJSONArray("result");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.optJSONObject(i);
                    if (o == null) {
                        continue;
                    }
                    // Each item takes pt_uid, nick, sface and rela, where rela is read as an int
                    // and becomes 0 when absent.
                    countedItems.add(new ApiModels.CountedItem(o.optString("pt_uid"), o.optString("nick"), o.optString("sface"), o.optInt("rela")));
                }
            }
        }
    }
}
