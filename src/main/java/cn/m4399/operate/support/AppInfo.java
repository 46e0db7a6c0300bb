/*
 * Gathers the host app's package name, version, channel and signing fingerprint into one object,
 * and tells whether the app's process is in a foreground-like state. loadAppInfo fills the name,
 * version and channel at once. getSignature computes the SHA-256 fingerprint only on first use and
 * keeps it in signatureHash. isInForeground reads the process importance through ImportanceCache,
 * which looks it up in the running-process list.
 */
package cn.m4399.operate.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import cn.m4399.operate.support.data.ComputedCache;
import cn.m4399.operate.support.security.HexUtil;

/**
 * Snapshot of the host app's package data, built by loadAppInfo and read by AppUtils.
 */
public class AppInfo {
    private static final String GAMEBOX_NAME = "GameBox";
    private static final String YIWAN_NAME = "YiWan";
    /**
     * Package-private because AppUtils returns it as the channel when loadAppInfo fails.
     */
    static final String ORIGIN_NAME = "Origin";

    String packageName;
    int versionCode;
    String versionName;
    String channel;
    String signatureHash;

    ImportanceCache importanceCache = new ImportanceCache();

    /**
     * Returns null when the package manager cannot find the app's own package, and each AppUtils
     * getter then falls back to its own default; signatureHash is left unset here and filled later
     * by getSignature.
     */
    static AppInfo loadAppInfo() {
        final AppInfo appInfo = new AppInfo();
        final Context context = SdkCore.getAppContext();
        appInfo.packageName = context.getPackageName();

        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo info = pm.getPackageInfo(appInfo.packageName,
                    PackageManager.GET_CONFIGURATIONS);
            appInfo.versionName = info.versionName;
            appInfo.versionCode = info.versionCode;
            // Set inside the try, so only a found package gets a channel.
            appInfo.channel = getChannelName();
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 根据应用私有目录下的标记文件判断渠道
    private static String getChannelName() {
        final Context context = SdkCore.getAppContext();
        if (context != null) {
            // The first marker file found wins, so with both present the result is GAMEBOX_NAME;
            // with neither, or with no context, the result is ORIGIN_NAME.
            File file = new File(context.getFilesDir(), "com.m4399.gamecenter");
            if (file.exists()) {
                return GAMEBOX_NAME;
            } else {
                file = new File(context.getFilesDir(), "com.diskplay.app");
                if (file.exists()) {
                    return YIWAN_NAME;
                }
            }
        }
        return ORIGIN_NAME;
    }

    boolean isInForeground() {
        // The cache yields 0 when the process is not found or the lookup throws, and 0 matches
        // none of the values below, so that case counts as not in the foreground.
        final int importance = importanceCache.get();

        synchronized (AppUtils.class) {
            // 100：前台，200：可见，230：可感知
            return importance == 100
                    || importance == 200
                    || importance == 230;
        }
    }

    /**
     * 访问了包管理器，拿到了 {@link PackageInfo}。
     *
     * @return SHA-256 格式的签名指纹。
     */
    @NonNull
    String getSignature() {
        // An empty value means either not computed yet or a failed earlier attempt, so a failure
        // is retried on the next call.
        if (!TextUtils.isEmpty(signatureHash)) {
            return signatureHash;
        }

        // Set before the lookup so that, if anything below throws, the method returns an empty
        // string rather than null, keeping the NonNull contract.
        signatureHash = "";
        final Context context = SdkCore.getAppContext();
        try {
            final String pkgName = context.getPackageName();
            final PackageManager pm = context.getPackageManager();
            final PackageInfo info;
            final Signature[] signs;
            // From Android P the certificates come from signingInfo; earlier versions use the
            // signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES);
                signs = info.signingInfo.getApkContentsSigners();
            } else {
                info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                signs = info.signatures;
            }

            final MessageDigest md = MessageDigest.getInstance("SHA256");
            // Only the first signer is hashed; an empty array throws here and is caught below,
            // leaving the empty result.
            md.update(signs[0].toByteArray());
            signatureHash = HexUtil.toHexString(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signatureHash;
    }

    /**
     * Not static because fetchValue reads the outer packageName.
     */
    private class ImportanceCache extends ComputedCache<Integer> {

        public ImportanceCache() {
            super(1000);
        }

        @Override
        protected Integer fetchValue() {
            int importance = 0;
            try {
                final Context context = SdkCore.getAppContext();
                final ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                    if (processes != null && processes.size() > 0) {
                        for (ActivityManager.RunningAppProcessInfo process : processes) {
                            // Only the process whose name equals the package name exactly is
                            // counted.
                            if (process.processName.equals(packageName)) {
                                importance = process.importance;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return importance;
        }
    }
}
