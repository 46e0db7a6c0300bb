/*
 * Static entry points that each forward their arguments unchanged to a single call and return
 * nothing; any result reaches the caller only through the DataCallback passed in. queryByPage and
 * queryByRange both go to the OperateDataManager singleton with a token and board id. The first
 * adds a user id, order type and data mode and calls getRecords; the second adds a rank range and
 * calls getRankList. queryAll goes to getFriends and submitFeedback to submitScore. currentAccount
 * reads CurrentUser, and reportError passes its token to GameService's initCrypto.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import cn.m4399.operate.CurrentUser;
import cn.m4399.operate.GameService;
import cn.m4399.operate.OperateDataManager;

import java.util.List;

public class OperateApi2 {
  public static void queryByPage(
      final String token,
      final int boardId,
      final String userId,
      final int userOrderType,
      final int dataMode,
      final DataCallback<List<RoleRank>> page) {
    OperateDataManager.getInstance().getRecords(token, boardId, userId, userOrderType, dataMode, page);
  }

  public static void queryByRange(
      final String token,
      final int boardId,
      final int minRank,
      final int maxRank,
      final DataCallback<List<RoleRank>> range
  ) {
    OperateDataManager.getInstance().getRankList(token, boardId, minRank, maxRank, range);
  }
  public static void queryAll(
      final DataCallback<List<RankingInfo>> callback
  ) {
    OperateDataManager.getInstance().getFriends(callback);
  }

  public static void submitFeedback(
      final String token,
      final int boardId,
      final String userId,
      final String userName,
      final String extra,
      final float score,
      DataCallback<Boolean> callback
  ) {
    OperateDataManager.getInstance().submitScore(token, boardId, userId, userName, extra, score, callback);
  }

  @NonNull
  public static ApiItem currentAccount() {
    return CurrentUser.currentUserInfo();
  }

  public static void reportError(
      final String token
  ) {
    GameService.INSTANCE.initCrypto(token);
  }
}
