/*
 * Sends a friend-invite request for the current user once the game-center app is installed and
 * recent enough. inviteFriend runs canInvite first, then posts the game key, the user state and
 * the target uid, and adapts the JSON response to the caller's callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.data.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.HashMap;

public class InviteFriendHelper {
    private static final String FRIEND_INVITE_URL = "https://m.4399api.com/openapiv2/friend-invite.html";
    private static final String MIN_GAME_BOX_VERSION = "7.4.0.0";

    private boolean canInvite(Activity context) {
        if (!AppChecker.isGameCenterInstalled()) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_game_box_down_msg_invite"));
            return false;
        }

        String currentVersion = AppUtils.getCachedVersionName();
        if (ActionLauncher.compareVersion(currentVersion, MIN_GAME_BOX_VERSION) < 0) {
            new GameBoxDownloader().downloadWithDefaultUrl(context, true,
                    ResUtils.getStringId("m4399_ope_game_box_from_friend"));
            return false;
        }
        return true;
    }

    /**
     * 邀请好友
     *
     * @param activity Activity
     * @param toUid    被邀请者的uId
     * @param callback 回调
     */
    public void inviteFriend(Activity activity,
                              String toUid,
                              ResultCallback<Void> callback) {
        // When the check fails, the method returns without calling the callback, so the caller
        // gets no result.
        if (!canInvite(activity)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("game_key", SdkProvider.getInstance().getServerInfo().gameKey);
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("to_uid", toUid);
        Request.post()
                .setUrl(FRIEND_INVITE_URL)
                .addBodyParams(params)
                .executeTyped(JsonResponse.class, CallbackAdapters.<JsonResponse>adaptCallback(callback));
    }
}
