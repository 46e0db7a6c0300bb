package cn.m4399.operate.main.upgrade;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.PaymentInfo;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.security.Md5Utils;

import java.io.File;

import org.json.JSONObject;

/**
 * Upgrade description returned by the check-upgrade request, plus the local download state worked
 * out once setDownloadDir is called.
 */
public class UpgradeModel extends PaymentInfo implements ResponseParser {

    /**
     * Upgrade info parsed from server's json data.
     *
     * @param json The data contains upgrade info.
     */
    @Override
    public void parse(JSONObject json) {
        id = json.optString("id");
        versionName = json.optString("version");
        versionCode = json.optInt("versioncode");
        // The server sends seconds and the model keeps milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        dateline = json.optLong("dateline") * 1000L;
        // A missing "is_compel" counts as a forced upgrade; only the exact string "1" sets it.
        isCompel = "1".equals(json.optString("is_compel", "1"));
        upgradeMsg = json.optString("applog");
        apkPackage = json.optString("packag");
        apkMd5 = json.optString("md5_file");
        apkSize = json.optString("size");
        apkSizeByte = json.optLong("size_byte");
        apkUrl = json.optString("downurl");
        patchUrl = json.optString("patch");
        patchSize = json.optString("patchSize");
        patchSizeByte = json.optLong("patchSizeByte");
        patchMd5 = json.optString("patchMd5");

        JSONObject config = json.optJSONObject("config");
        // Without a "config" object, the alt URL and both game-box flags keep their previous
        // values.
        if (null == config) return;

        altUrl = config.optString("alt_url");
        gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisibility = config.optInt("game_box_show", 0) == 1;
    }

    /**
     * The upgrade is restricted to the game box.
     *
     * @return If the upgrade is restricted to the game box and the game box is not installed.
     */
    boolean isWapUpgrade() {
        // True only when the upgrade must go through the game box and that app is not installed.
        return gameBoxUpgrade && !AppChecker.isGameCenterInstalled();
    }

    /**
     * The upgrade is restricted to the game box.
     *
     * @return If the upgrade is restricted to the game box and the game box is installed.
     */
    boolean isBoxUpgrade() {
        return gameBoxUpgrade && AppChecker.isGameCenterInstalled();
    }

    /**
     * Just for self app upgrade, not upgraded for game box.
     *
     * @return If app should be upgraded by self.
     */
    boolean isInAppUpgrade() {
        return !gameBoxUpgrade;
    }

    /**
     * @return If app is upgraded by patch.
     */
    public boolean isPatchUpgrade() {
        // upgradeType is set only by setDownloadDir: 1 selects the patch, 0 the full apk.
        return upgradeType == 1;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setMessage(String value) {
        this.message = value;
        return this;
    }

    /**
     * Transfer code and message from request result to the data model.
     *
     * @param result The request result.
     * @return The data model.
     */
    public UpgradeModel applyResponse(Result<?> result) {
        setCode(result.getCode()).setMessage(result.getMessage());
        return this;
    }

    public UpgradeModel setSourceDir(String name) {
        this.sourceDir = name;
        return this;
    }

    public UpgradeModel setSourceMd5(String md5) {
        this.sourceMd5 = md5;
        return this;
    }

    String getMetaFilePath() {
        // There is one meta file per package. It holds the md5 of the file last chosen for
        // download, e.g. "<dir>/com.x.y.meta".
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    /**
     * Target path of download apk and patch file.
     *
     * @param downloadDir The download dir.
     */
    void setDownloadDir(String downloadDir) {
        // A verified full apk takes priority. Otherwise a non-empty patch URL selects patch mode,
        // and an empty one selects full-apk mode.
        this.downloadDir = downloadDir;

        // Check for apk file.
        String apkFile = downloadDir + File.separator + apkPackage + ".apk";
        String patchFile = downloadDir + File.separator + apkPackage + ".apk.patch";

        String tempApk = apkFile;
        haveLocalApk = isApkValid(tempApk);
        if (haveLocalApk) {
            upgradeType = 0;
            tempFilePath = tempApk;
        } else {
            // Read before either branch rewrites it. A mismatch with the current md5 means any
            // partial file belongs to another build, so that file is deleted and the new md5 is
            // recorded.
            String lastMd5 = FileUtil.readFile(getMetaFilePath());
            if (!TextUtils.isEmpty(patchUrl)) {
                // 优先检查是否有补丁包
                String tempPatch = patchFile;
                upgradeType = 1;
                haveLocalPatch = Md5Utils.verify(tempPatch, patchMd5);
                // 下补丁包时清理掉整包
                FileUtil.deleteFile(tempApk);
                tempFilePath = tempPatch;
                if (!patchMd5.equals(lastMd5)) {
                    FileUtil.deleteFile(tempPatch);
                    FileUtil.writeFile(getMetaFilePath(), patchMd5);
                }
            } else {
                upgradeType = 0;
                String tempPatch = patchFile;
                // Full-apk mode removes any leftover patch file.
                FileUtil.deleteFile(tempPatch);
                tempFilePath = tempApk;
                if (!apkMd5.equals(lastMd5)) {
                    FileUtil.deleteFile(tempApk);
                    FileUtil.writeFile(getMetaFilePath(), apkMd5);
                }
            }
        }
    }

    public boolean isApkReady() {
        return haveLocalApk;
    }

    public boolean isPatchReady() {
        return haveLocalPatch;
    }

    /**
     * Marks the local patch or apk as present, depending on the upgrade type.
     */
    void onDownloadFinished() {
        // Sets whichever flag matches the file type that setDownloadDir chose.
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    /**
     * Use the valid local apk.
     */
    void onPatchMerged() {
        haveLocalApk = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    boolean isApkValid(String apkPath) {
        // Check for apk file.
        File tempFile = new File(apkPath);
        if (tempFile.exists()) {
            PackageInfo info = SdkCore.getAppContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
            // Valid only if the archive parses, its versionCode equals the server's, and its md5
            // matches apkMd5. A missing file is invalid.
            return info != null && info.versionCode == versionCode
                    && Md5Utils.verify(tempFile.getAbsolutePath(), apkMd5);
        }
        return false;
    }

    String getSourcePath() {
        return sourceDir;
    }

    /**
     * 0 in-app, 1 web page (box-only upgrade without the box), 2 game box.
     */
    int getUpgradeMode() {
        return isInAppUpgrade() ? 0 : isWapUpgrade() ? 1 : 2;
    }

    String getApkUrl() {
        return apkUrl;
    }

    String getApkMd5() {
        return apkMd5;
    }

    String getPatchUrl() {
        return patchUrl;
    }

    String getPatchMd5() {
        return patchMd5;
    }

    String getWapUrl() {
        return altUrl;
    }

    boolean isBoxUpgradeSupported() {
        return gameBoxButtonVisibility;
    }

    String getDownloadPath() {
        return tempFilePath;
    }

    long getDownloadedSize() {
        return new File(tempFilePath).length();
    }

    public boolean isDownloaded() {
        return haveLocalApk || haveLocalPatch;
    }

    public boolean isRequestOk() {
        // Only 200 counts here, even though the checker also passes 610 and 10501 to its callback.
        return code == 200;
    }

    @Override
    public boolean isSuccess(int code, JSONObject ret) {
        // Success requires "code" equal to 200 and a non-empty "result"; the code argument is not
        // consulted.
        return new JsonChecker().addEquals(200, "code")
                .addNonEmpty("result")
                .check(ret);
    }

    @Override
    @NonNull
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", gameBoxUpgrade='" + gameBoxUpgrade + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxButtonVisibility +
                ", url='" + altUrl + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }
}
