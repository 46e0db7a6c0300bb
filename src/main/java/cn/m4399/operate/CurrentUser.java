package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.api.ApiItem;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

public class CurrentUser {
  /**
   * Try to get user info.
   *
   * <p>If the user is not valid, an empty item is returned.
   */
  @NonNull
  public static ApiItem currentUserInfo() {
    // No valid user.
    if (!SdkProvider.getInstance().isUserValid()) {
      // An empty item comes back instead of null, so callers never need a null check.
      return new ApiItem();
    }

    // Rewrite the avatar URL with the server's replacement rule.
    AppConfig.AvatarRule avatarRule = SdkProvider.getInstance().getServerInfo().avatarRule;
    UserModel user = SdkProvider.getInstance().getUser();
    // String.replace rewrites every occurrence of the rule's target in the URL, not only the first
    // one.
    String avatarUrl = user.avatar.replace(avatarRule.from, avatarRule.to);

    return new ApiItem(user.uid, user.nick, avatarUrl);
  }
}
