/*
 * follow and unfollow share one private post that sends the game key, the user's state and the
 * target uid to the matching endpoint. The server's answer is reduced to a callback code with no
 * data, so callers only learn whether the change took effect and the server's message.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.HashMap;

/**
 * 关注、取消关注好友
 */
public class FriendManager {
    private static final String FRIEND_FOLLOW_URL = "https://m.gameapi.example/openapiv2/friend-follow.html";
    private static final String FRIEND_UNFOLLOW_URL = "https://m.gameapi.example/openapiv2/friend-unfollow.html";

    public void follow(String uid, DataCallback<Void> callback) {
        post(FRIEND_FOLLOW_URL, uid, callback);
    }

    public void unfollow(String uid, DataCallback<Void> callback) {
        post(FRIEND_UNFOLLOW_URL, uid, callback);
    }

    private void post(String url, String uid, final DataCallback<Void> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_key", SdkProvider.getInstance().getServerInfo().gameKey);
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("uid", uid);
        Request.post()
                .setUrl(url)
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // As the other friend calls: 0 for code 200, 184 for a server error, else 3.
                        if (result.isSuccess() && result.getCode() == 200) {
                            // The server message is passed on even on success; data is always null
                            // for these calls.
                            callback.onResult(0, result.getMessage(), null);
                        } else {
                            // A result that isServerError flags maps to 184; any other failure,
                            // including a reply whose body code is not 200, maps to 3.
                            callback.onResult(result.isServerError() ? 184 : 3, result.getMessage(), null);
                        }
                    }
                });
    }
}
