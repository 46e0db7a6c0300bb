/*
 * Static facade with no state of its own. It forwards leaderboard calls to the AchievementApi
 * singleton and the game key to GameService. updateRankData chooses one of three AchievementApi
 * methods based on the UpdateType.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import cn.m4399.operate.AchievementApi;
import cn.m4399.operate.GameService;
import cn.m4399.operate.support.JsonMap;

import java.util.List;

public class LeaderboardApi {
    /**
     * Decides which AchievementApi method updateRankData forwards to.
     */
    public enum UpdateType {
        UPDATE_ADD,
        UPDATE_SET,
        UPDATE_MAX
    }

    public static void reportEvent(String gamekey) {
        // Only passes the key on to GameService.INSTANCE.initCrypto.
        GameService.INSTANCE.initCrypto(gamekey);
    }

    public static void fetchRankings(@NonNull DataCallback<List<RankEntry>> callback) {
        // An empty JsonMap is passed, so the listing is requested with no extra parameters.
        AchievementApi.getInstance().listWithParams(new JsonMap<>(), callback);
    }

    /**
     * Lists the ranks of the given role.
     *
     * @param callback receives the ranks
     */
    public static void fetchRoleRanks(
            String roleName, String rid, @NonNull DataCallback<List<RankEntry>> callback) {
        AchievementApi.getInstance().listByRole(roleName, rid, callback);
    }

    public static void uploadRecord(
            String roleName, String rid, @NonNull DataCallback<Void> callback) {
        // Forwards to AchievementApi.initialize with the role name and id unchanged.
        AchievementApi.getInstance().initialize(roleName, rid, callback);
    }

    public static boolean isRecordCached(String roleName, String rid) {
        return AchievementApi.getInstance().hasRecord(roleName, rid);
    }

    public static void updateRankData(
            String roleName,
            String rid,
            UpdateType type,
            String extras,
            int score,
            @NonNull DataCallback<Void> callback) {

        AchievementApi achievement = AchievementApi.getInstance();
        // ADD maps to growSteps, SET to makeSteps and MAX to reachAchievement. A null type matches
        // no branch, so nothing is forwarded and the callback is never called.
        if (type == UpdateType.UPDATE_ADD) {
            achievement.growSteps(roleName, rid, extras, score, callback);
        } else if (type == UpdateType.UPDATE_SET) {
            achievement.makeSteps(roleName, rid, extras, score, callback);
        } else if (type == UpdateType.UPDATE_MAX) {
            achievement.reachAchievement(roleName, rid, extras, score, callback);
        }
    }
}
