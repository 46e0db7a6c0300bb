package cn.m4399.operate.provider;

import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * The UDID handed over by the server or the game box, cached in the SDK's preferences.
 */
class UdidCache {
    private static final String KEY_UDID = "UDID";
    private String udid = "";

    void loadUdid() {
        udid = EncryptedPrefs.readString(KEY_UDID, "");
    }

    String getUdid() {
        return udid;
    }

    void cacheUdid(String udid) {
        this.udid = udid == null ? "" : udid;
        EncryptedPrefs.writeString(KEY_UDID, this.udid);
    }
}
