package cn.m4399.operate;

/**
 * A game upgrade found by OperateCenter.checkUpgrade: the new version, its notes and packages, and
 * the local download state. Hand it back to startQuickUpgrade and startGameUpgrade.
 */
public class PaymentInfo {
    protected int code, versionCode, upgradeType;
    protected String message, id, versionName, upgradeMsg, apkPackage, apkMd5, apkSize, apkUrl, patchUrl,
            patchSize, patchMd5, altUrl, tempFilePath, downloadDir, sourceDir, sourceMd5;
    protected long dateline, apkSizeByte, patchSizeByte;
    protected boolean isCompel, gameBoxUpgrade, gameBoxButtonVisibility, haveLocalApk, haveLocalPatch;

    public String getVersionName() {
        return versionName;
    }

    public String getVersion() {
        return getVersionName();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getUpgradeMessage() {
        return upgradeMsg;
    }

    public String getDescription() {
        return getUpgradeMessage();
    }

    /**
     * @return The release time in milliseconds.
     */
    public long getUpdateTime() {
        return dateline;
    }

    public boolean isForceUpgrade() {
        return isCompel;
    }

    public boolean isForceUpdate() {
        return isForceUpgrade();
    }

    public long getApkSize() {
        return apkSizeByte;
    }

    public long getPatchSize() {
        return patchSizeByte;
    }

    public boolean hasPatch() {
        return upgradeType == 1;
    }
}
