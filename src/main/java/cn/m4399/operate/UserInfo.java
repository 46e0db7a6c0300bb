/*
 * Immutable, serializable snapshot of a signed-in user: id, nickname, avatar, access token,
 * mobile, verification and guest flags, and level. The no-argument constructor gives an empty user
 * with blank strings, false flags and level 0; the full constructor stores its arguments as given,
 * nulls included.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * 用户信息，包含昵称、头像和登录令牌等。
 */
public final class UserInfo implements Serializable {

    /**
     * 用户 id
     */
    private final String uid;

    /**
     * 用户名
     */
    private final String nickname;

    /**
     * 用户头像
     */
    private final String avatarUrl;

    /**
     * 登录令牌
     */
    private final String accessToken;

    /**
     * 是否认证
     */
    private final boolean verified;

    /**
     * 用户等级
     */
    private final int level;

    /**
     * 手机号
     */
    private final String mobile;

    /**
     * 是否游客登录
     */
    private final boolean guest;

    public UserInfo() {
        uid = "";
        nickname = "";
        avatarUrl = "";
        accessToken = "";
        mobile = "";
        verified = false;
        level = 0;
        guest = false;
    }

    /**
     * The arguments come in a different order from the field declarations: mobile comes before the
     * verified flag and the level.
     */
    public UserInfo(String uid, String nickname, String avatarUrl,
             String accessToken, String mobile, boolean verified, int level, boolean guest) {
        this.uid = uid;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.accessToken = accessToken;
        this.mobile = mobile;
        this.verified = verified;
        this.level = level;
        this.guest = guest;
    }

    /**
     * 用户等级
     *
     * @return 等级
     */
    public int getLevel() {
        return level;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUid() {
        return uid;
    }

    public boolean isGuest() {
        return guest;
    }

    public boolean isVerified() {
        return verified;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the uid, nickname, avatar and access token; the mobile, level and flags are
        // left out.
        return "User: [" + getUid() + "," + nickname + ", " + avatarUrl + ", " + accessToken + "]";
    }
}
