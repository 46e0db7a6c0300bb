/*
 * Describes one APK download identified by its URL. start either enqueues it with the system
 * DownloadManager or hands the URL to a browser, keeps the returned request id and puts the task
 * into DownloadTracker.activeTasks, where DownloadTracker's completion receiver later rewrites
 * status, filePath and fileName from the DownloadManager row. refreshStatus derives a
 * DownloadTracker state from whether packageName is installed and from the APK file at filePath.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.HttpHeaders;
import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public class DownloadTask {
    /**
     * Request id used when the URL was opened in a browser instead of being enqueued.
     */
    private static final long NO_REQUEST = -1;
    long requestId;
    /**
     * The download file size in MB
     */
    public float progress;
    String filePath;
    String packageName;
    /**
     * urlProvided for downloading
     */
    final String url;
    String fileName;
    /**
     * Holds a DownloadTracker STATE_ value; the completion receiver may also store
     * DownloadManager's COLUMN_STATUS here.
     */
    int status = DownloadTracker.STATE_NOT_DOWNLOADED;

    public DownloadTask(@NonNull String url) {
        this.url = url;
        fileName = url.substring(url.lastIndexOf('/') + 1);
        // This path under the main dir is where refreshStatus looks; downloadWithManager saves
        // elsewhere, and the completion receiver replaces it with the real location.
        filePath = SdkCore.getOptions().getMainDir()
                + File.separator + "GameBox" + File.separator + "apk"
                + File.separator + fileName;
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context, not from an
     * Activity.
     */
    private static long openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkCore.getAppContext().startActivity(intent);

        return NO_REQUEST;
    }

    private static long downloadWithManager(String url, String name) {
        DownloadManager dm = (DownloadManager) SdkCore.getAppContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // The file lands in the app's external files dir under a sdkName-based apk subfolder,
        // named like the URL's last segment.
        request.setDestinationInExternalFilesDir(SdkCore.getAppContext(),
                File.separator + SdkCore.getOptions().sdkName + File.separator + "GameBox"
                        + File.separator + "apk" + File.separator, name);

        String desc =
                ResUtils.getString2(ResUtils.getStringId("m4399_download_message_download_dir"));
        request.setDescription(desc);
        request.addRequestHeader("User-Agent", HttpHeaders.buildUserAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        // A missing service or any failure to enqueue falls back to the browser, so the caller
        // gets either the enqueue id or NO_REQUEST.
        try {
            if (null != dm) {
                return dm.enqueue(request);
            } else {
                SdkCore.logger.forceLogMessage("DownloadManager invalid, use system intent instead");
                return openInBrowser(url);
            }
        } catch (Throwable e) {
            SdkCore.logger.forceLogMessage("Downloading by DownloadManager failed, use system intent instead");
            return openInBrowser(url);
        }
    }

    /**
     * Returns the SHA-256 of the archive's first signing certificate as 64 lowercase hex chars, or
     * null when the file cannot be parsed, has no signatures, or anything throws.
     */
    public static String getSignatureSha256(Context context, String apkPath) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length > 0) {
                    byte[] signatureBytes = signatures[0].toByteArray();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] sha256SignatureBytes = digest.digest(signatureBytes);
                    StringBuilder hexSignature = new StringBuilder();

                    for (byte b : sha256SignatureBytes) {
                        // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes 255
                        // and "ff"; single digits such as 0x0a get a leading '0' below.
                        String hex = Integer.toHexString(0xFF & b).toLowerCase(Locale.ROOT);
                        if (hex.length() == 1) {
                            hexSignature.append('0');
                        }
                        hexSignature.append(hex);
                    }
                    return hexSignature.toString();
                }
            }
        } catch (Throwable t) {
            SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
        }
        return null;
    }

    /**
     * Hashes the first signature the same way as getSignatureSha256 and compares the two hex
     * strings ignoring case; false when the archive cannot be parsed, has no signatures, or a call
     * throws, including a null result from getSignatureSha256.
     */
    public static boolean verifySignature(Context context, String apkPath) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length > 0) {
                    byte[] signatureBytes = signatures[0].toByteArray();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] sha256SignatureBytes = digest.digest(signatureBytes);
                    StringBuilder hexSignature = new StringBuilder();

                    for (byte b : sha256SignatureBytes) {
                        String hex = Integer.toHexString(0xFF & b);
                        if (hex.length() == 1) {
                            hexSignature.append('0');
                        }
                        hexSignature.append(hex);
                    }
                    String fileSignature = getSignatureSha256(context, apkPath);

                    return fileSignature.equalsIgnoreCase(hexSignature.toString());
                }
            }
        } catch (Throwable t) {
            SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
        }

        return false;
    }

    /**
     * Tracks the task under its URL without starting a download, replacing any task already stored
     * for that URL.
     */
    public void register() {
        DownloadTracker.activeTasks.put(url, this);
        SdkCore.logger.forceLogMessage("Download start: {0}, {1}, {2}", url, requestId, fileName);
    }

    public void start() {
        // DownloadManager is tried only when ensureDir reports true for the main dir; otherwise
        // the browser gets the URL and requestId becomes NO_REQUEST.
        requestId = FileUtil.ensureDir(SdkCore.getOptions().getMainDir())
                ? downloadWithManager(url, fileName) : openInBrowser(url);
        // Set before the manager finishes; the completion receiver later overwrites it.
        status = DownloadTracker.STATE_RUNNING;
        DownloadTracker.activeTasks.put(url, this);
        SdkCore.logger.forceLogMessage("Download start: {0}, {1}, {2}", url, requestId, fileName);
    }

    /**
     * The complete path of file
     */
    public String getFilePath() {
        return filePath;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Update current status.
     */
    public int refreshStatus() {
        // An installed package wins and is returned without being stored in status.
        if (!TextUtils.isEmpty(packageName) && AppChecker.isPackageInstalled(packageName)) {
            return DownloadTracker.STATE_INSTALLED;
        }
        // A parsable signed archive counts as downloaded and progress becomes its size in MB, e.g.
        // 5,242,880 bytes give 5.0; a file that fails this check is treated as paused, and no file
        // as not downloaded.
        if (verifySignature(SdkCore.getAppContext(), filePath)) {
            status = DownloadTracker.STATE_DOWNLOADED;
            progress = ((float) new File(filePath).length()) / (1024 * 1024);
        } else if (new File(filePath).exists()) {
            status = DownloadTracker.STATE_PAUSED;
        }else {
            status = DownloadTracker.STATE_NOT_DOWNLOADED;
        }
        return status;
    }

    /**
     * Update current status.
     *
     * @param force false to check the install state first.
     * @return {@link DownloadTracker#STATE_INSTALLED},
     * {@link DownloadTracker#STATE_DOWNLOADED},
     * {@link DownloadTracker#STATE_PAUSED}.
     */
    public int refreshStatus(boolean force) {
        // force skips the install check; unlike refreshStatus(), a missing file gives
        // STATE_PAUSED, never STATE_NOT_DOWNLOADED.
        if (!force) {
            if (!TextUtils.isEmpty(packageName) && AppChecker.isPackageInstalled(packageName)) {
                return DownloadTracker.STATE_INSTALLED;
            }
        }
        if (verifySignature(SdkCore.getAppContext(), filePath)) {
            status = DownloadTracker.STATE_DOWNLOADED;
            progress = ((float) new File(filePath).length()) / (1024 * 1024);
        } else {
            status = DownloadTracker.STATE_PAUSED;
        }
        return status;
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        return "UrlProjection{"
                + "url='" + url + '\''
                + ", requestId=" + requestId
                + ", filepath='" + filePath + '\''
                + ", pkgName='" + packageName + '\''
                + ", status=" + status
                + '}';
    }
}
