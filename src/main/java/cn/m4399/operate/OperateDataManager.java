package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.ApiItem;
import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.api.RankingInfo;
import cn.m4399.operate.api.RoleRank;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜接口管理。
 */
public class OperateDataManager {
    /**
     * Eagerly created singleton; the constructor is private.
     */
    private static final OperateDataManager instance = new OperateDataManager();

    private final RankingApi dataSource = new RankingApi();

    private OperateDataManager() {
    }

    public static OperateDataManager getInstance() {
        return instance;
    }

    /**
     * Validate preconditions before getting data: initialized, not null and params.
     *
     * @param listener The result callback.
     * @param params   Params check if not null or empty.
     * @return true if params valid, else false.
     */
    private <T> boolean checkPrecondition(DataCallback<T> listener, T emptyData,
                                          String... params) {
        // Checks run in a fixed order: initialized, listener, params, game service, then user.
        // Each failure reports code 3 with the caller's empty value and returns false.
        if (!Initializer.isInitialized()) {
            listener.onResult(3,
                    SdkProvider.LIBRARY_NAME + " not initialized", emptyData);
            return false;
        }

        if (listener == null) {
            Log.e(SdkProvider.LIBRARY_NAME, "OpeDataListener listener cannot be null");
            return false;
        }

        // Every param must be non-empty, and a null entry fails. No caller here passes params, so
        // this loop is skipped for them.
        if (params != null && params.length > 0) {
            for (String param : params) {
                if (TextUtils.isEmpty(param)) {
                    listener.onResult(3,
                            ResUtils.getString2(ResUtils.getStringId("m4399_ope_main_empty_no_inited")),
                            emptyData);
                    return false;
                }
            }
        }

        if (!GameService.INSTANCE.isReady()) {
            listener.onResult(3,
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_service_not_init")),
                    emptyData);
            return false;
        }

        if (!SdkProvider.getInstance().isUserValid()) {
            listener.onResult(3,
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_user_invalid")),
                    emptyData);
            return false;
        }

        return true;
    }

    /**
     * 拉取好友排行榜列表。
     *
     * @param callback The callback when query finish.
     */
    public void getFriends(final DataCallback<List<RankingInfo>> callback) {
        // An empty list is passed so failure results still carry a non-null list.
        if (!checkPrecondition(callback, new ArrayList<RankingInfo>())) {
            return;
        }

        dataSource.fetchRankingList(callback);
    }

    /**
     * 拉取指定范围等级排行榜。
     *
     * @param fid           排行榜 id
     * @param offset        起始位置
     * @param limit         返回数量
     * @param orderIndex    排序规则
     * @param callback      The callback when fetch finish.
     */
    public void getRankList(final String fid, final int offset, final int limit,
                            int orderIndex, final DataCallback<List<RoleRank>> callback) {
        if (!checkPrecondition(callback, new ArrayList<RoleRank>())) {
            return;
        }

        dataSource.fetchRankingRange(fid, offset, limit, orderIndex, callback);
    }

    /**
     * 拉取当前用户的排行榜记录
     *
     * @param fid        排行榜 id
     * @param orderIndex 排序规则
     * @param innerUid   用户一个游戏内的 UID
     * @param valBegin   包含的记录开始值
     * @param valEnd     包含的记录结束值
     * @param callback   The callback when fetch finish.
     */
    public void getRecords(final String fid, final int orderIndex, final String innerUid,
                           final int valBegin, final int valEnd,
                           final DataCallback<List<RoleRank>> callback) {
        if (!checkPrecondition(callback, new ArrayList<RoleRank>())) {
            return;
        }

        dataSource.fetchRankingAround(fid, orderIndex, innerUid, valBegin, valEnd, callback);
    }

    /**
     * 提交成绩到排行榜。
     *
     * @param fid        排行榜 id
     * @param orderIndex 排序规则
     * @param innerUid   用户一个游戏内的 UID
     * @param uname      用户一个游戏内的 昵称
     * @param uface      用户一个游戏内的 头像
     * @param val        成绩
     * @param callback   The callback when finish.
     */
    public void submitScore(final String fid, final int orderIndex, final String innerUid,
                            final String uname, final String uface, final float val,
                            final DataCallback<Boolean> callback) {
        // false is the value sent with any precondition failure.
        if (!checkPrecondition(callback, false)) {
            return;
        }

        dataSource.updateRankingScore(fid, orderIndex, innerUid, uface, uname, val, callback);
    }

    /**
     * 获取当前用户信息
     */
    @Deprecated
    public void getUserInfo(final DataCallback<ApiItem> callback) {
        if (!checkPrecondition(callback, new ApiItem())) {
            return;
        }

        AppConfig.AvatarRule rule = SdkProvider.getInstance().getServerConfig().avatarRule;
        UserModel user = SdkProvider.getInstance().getUser();
        // Rewrites every occurrence of rule.from with rule.to. For example, "a/small/x.png" with
        // from "small" and to "big" gives "a/big/x.png".
        String ufaceurl = user.avatar.replace(rule.from, rule.to);

        callback.onResult(0, "success",
                new ApiItem(user.uid, user.nick, ufaceurl));
    }
}
