package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.ApiModels;
import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.JsonMap;

/**
 * Process-wide singleton, created eagerly, that validates calls before handing them to the
 * loaders.
 */
public class OpeDataManager {
    private static final OpeDataManager INSTANCE = new OpeDataManager();
    private final FriendListFetcher<ApiModels> recordLoader = new FriendListFetcher<>();
    private final FriendSearchApi achievementLoader = new FriendSearchApi();
    private final FriendManager bindLoader = new FriendManager();
    private final InviteFriendHelper activityLoader = new InviteFriendHelper();

    public static OpeDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Rejects the call when the callback is null, params is empty, the dispatcher is not
     * initialised, or the user is not valid. The callback is never invoked on rejection. The
     * uninitialised case returns false without logging.
     */
    private <T> boolean checkParams(DataCallback<T> callback, String params) {
        if (null == callback) {
            Log.e(SdkProvider.LIBRARY_NAME, "OpeDataListener listener cannot be null");
            return false;
        }

        if (TextUtils.isEmpty(params)) {
            Log.e(SdkProvider.LIBRARY_NAME, "Param error");
            return false;
        }

        if (OperateDispatcher.isInited()) {
            if (!SdkProvider.getInstance().isUserValid()) {
                Log.e(SdkProvider.LIBRARY_NAME,
                        SdkProvider.LIBRARY_NAME + " User not Valid");
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Queries records page by page; call it after logging in.
     *
     * @param type     request type
     * @param pageNum  page number
     * @param callback callback while request completed
     */
    public void queryRecords(int type, int pageNum, DataCallback<ApiModels> callback) {

        // An int always converts to a non-empty string, so the check here in effect only tests the
        // callback, init and user state.
        String params = String.valueOf(type);
        if (!checkParams(callback, params)) {
            return;
        }

        JsonMap args = new JsonMap<>()
                .putItem("type", params)
                .putItem("page", pageNum);
        recordLoader.fetch(args, callback);
    }

    /**
     * Sends a request that needs a running activity.
     *
     * @param activity activity calling this method
     * @param params   request parameters
     * @param callback callback while request completed
     */
    public void requestWithActivity(Activity activity, String params,
                                    DataCallback<Void> callback) {

        // The activity is checked before the other parameters, so a dead activity returns before
        // checkParams logs anything.
        if (!AppChecker.isActivityAlive(activity)) {
            Log.e(SdkProvider.LIBRARY_NAME, "Activity not valid");
            return;
        }
        if (!checkParams(callback, params)) {
            return;
        }

        activityLoader.inviteFriend(activity, params, callback);
    }

    /**
     * @param accountId account to bind
     * @param callback  callback while request completed
     */
    public void bindAccount(String accountId, DataCallback<Void> callback) {
        if (!checkParams(callback, accountId)) {
            return;
        }

        // Shares bindLoader with unbindAccount.
        bindLoader.follow(accountId, callback);
    }

    /**
     * @param type     achievement type
     * @param callback callback while request completed
     */
    public void queryAchievements(String type, DataCallback<ApiModels> callback) {
        if (!checkParams(callback, type)) {
            return;
        }

        achievementLoader.searchFriends(type, callback);
    }

    /**
     * @param type     binding type
     * @param callback callback while request completed
     */
    public void unbindAccount(String type, DataCallback<Void> callback) {
        if (!checkParams(callback, type)) {
            return;
        }

        bindLoader.unfollow(type, callback);
    }

}
