/*
 * Keeps two encrypted preference strings: the last used pay channel and the wechat channel state
 * the previous account offered. refreshChannel compares the new account's channels "54" and "55"
 * with the saved state. It clears a remembered "54" when the set changes between "54" alone and
 * both, and then saves the new state.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.persist.EncryptedPrefs;

public class ChannelPref {
    private static final String LATEST_CHANNEL_KEY = "PayPref.KEY_LATEST_CHANNEL";
    private static final String WECHAT_CHANNEL_KEY = "PayPref.KEY_WECHAT_CHANNEL";

    private static String getWechatChannel() {
        return EncryptedPrefs.readString(WECHAT_CHANNEL_KEY, "");
    }

    public static String getLatestChannel(String fallback) {
        return EncryptedPrefs.readString(LATEST_CHANNEL_KEY, fallback);
    }

    public static void refreshChannel(PayConfig newAccount) {
        String memoChannel = getLatestChannel("");
        String prevWechat = getWechatChannel();
        // A channel counts as present when looking it up in the new account gives a non-null
        // value.
        boolean hasWechatH5 = newAccount.getChannel("54") != null;
        boolean hasWechatMp = newAccount.getChannel("55") != null;

        PayManager.LOG.verbose(
                "### memoChannel: {0} prevWechat: {1}, hasWechatH5: {2}, hasWechatMp: {3}",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp
        );

        // Forget the memorized h5 wechat, if wechat changed from h5 only to h5 and mp
        if ("54".equals(memoChannel) && "54".equals(
                prevWechat) && hasWechatH5 && hasWechatMp) {
            saveLatestChannel("");
        }

        // Forget the memorized h5 wechat, if wechat changed from h5 and mp to h5 only
        if ("54".equals(memoChannel) && "5455".equals(
                prevWechat) && hasWechatH5 && !hasWechatMp) {
            saveLatestChannel("");
        }

        // Save current wechat state
        saveWechatChannel(hasWechatH5, hasWechatMp);
        PayManager.LOG.verbose(
                "*** currChannel: {0} currWechat: {1}",
                getLatestChannel(""), getWechatChannel()
        );
    }

    private static void saveWechatChannel(boolean hasWechatH5, boolean hasWechatMp) {
        // The stored state is "5455" for both channels, "54" or "55" for one, and empty for
        // neither. It is written after the checks in refreshChannel, so each refresh compares
        // against the state saved by the call before. For example, if only "55" was present, the
        // saved state is "55", and the next refresh never clears the remembered channel because
        // both checks need "54" or "5455".
        EncryptedPrefs.writeString(
                WECHAT_CHANNEL_KEY,
                hasWechatH5 && hasWechatMp ? "5455" :
                        hasWechatH5 ? "54" :
                                hasWechatMp ? "55" : ""
        );
    }

    public static void saveLatestChannel(String type) {
        PayManager.LOG.verbose("--- save channel: {0}", type);
        EncryptedPrefs.writeString(LATEST_CHANNEL_KEY, type);
    }
}
