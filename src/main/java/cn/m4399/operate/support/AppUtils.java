/*
 * Static helpers about installed packages: the host app's own info, another package's version,
 * foreground state, launching apps, installing APK files and killing the process. Host info comes
 * from one AppInfo that whichever getter runs first loads into the appInfo field; if loading
 * fails, each getter returns its own default and the next call tries again. Foreground checks
 * share getRunningImportance and isForegroundImportance, which isForeground uses directly and
 * isForegroundCached uses through ForegroundCache. GameCenterInfoCache holds the version of one
 * fixed package, read through get or refresh.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import cn.m4399.operate.support.data.ComputedCache;

/**
 * 获取应用的信息。
 */
@SuppressWarnings({"unused"})
public class AppUtils {
    // Built with a lifetime of 60 * 1000.
    private final static GameCenterInfoCache gameCenterCache = new GameCenterInfoCache();

    // Stays null until a getter loads it, and stays null while loadAppInfo keeps returning null,
    // so in that case the load repeats on every call.
    private static volatile AppInfo appInfo;
    // Null until setForegroundCheckInterval or the first isForegroundCached call creates it.
    private static volatile ForegroundCache foregroundCache;

    // Returns null when no app context is set.
    public static ApplicationInfo getApplicationInfo2() {
        return SdkCore.getAppContext() != null ? SdkCore.getAppContext().getApplicationInfo() : null;
    }

    // A missing package is logged and turned into null instead of an exception.
    public static ApplicationInfo getAppInfoByPackage(String targetPackage) {
        try {
            return SdkCore.getAppContext().getPackageManager().getApplicationInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            SdkCore.logger.d("Package {0} not found, {1}", targetPackage, e.getMessage());
            return null;
        }
    }

    // Reads the package data from an APK file on disk, which need not be installed.
    public static PackageInfo getPackageArchiveInfo2(String pathName) {
        return SdkCore.getAppContext().getPackageManager()
                .getPackageArchiveInfo(pathName, PackageManager.GET_ACTIVITIES);
    }

    // finish is skipped for an activity that is no longer alive, but the process is killed either
    // way.
    public static void killApp(Activity dest) {
        if (AppChecker.isActivityAlive(dest)) {
            dest.finish();
        }
        try {
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setForegroundCheckInterval(long second) {
        // Replaces the whole cache, dropping any cached value; the interval is multiplied by 1000,
        // so 3 gives 3000, the same scale as the 5000 default used in isForegroundCached.
        foregroundCache = new ForegroundCache(second * 1000);
    }

    public static int getCachedVersionCode() {
        // When the package is not installed, the fetched GameCenterInfo keeps its defaults, so the
        // result is 0.
        GameCenterInfo value = AppUtils.gameCenterCache.refresh();
        return value.versionCode;
    }

    @NonNull
    public static String getCachedVersionName() {
        // Reads through refresh, whereas getVersionName reads the same cache through get.
        GameCenterInfo value = AppUtils.gameCenterCache.refresh();
        return value.versionName;
    }

    @NonNull
    public static String getVersionName() {
        final GameCenterInfo value = AppUtils.gameCenterCache.get();
        return value.versionName;
    }

    public static boolean installApk(File file) {
        return installApkPath(file.getAbsolutePath());
    }

    @SuppressWarnings("JavadocBlankLines")
    public static boolean installApkPath(final String target) {
        final File file = new File(target);
        // A missing file fails at once, before any intent is built.
        if (!file.exists()) {
            return false;
        }

        final Context context = SdkCore.getAppContext();
        // 打开文件对应的 activity
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Apps targeting Android N or later cannot pass a file uri in an intent, so the file
            // is shared through a FileProvider content uri. The authority must match a declared
            // provider: host package a.b with authority option x gives a.b.x.FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final String hostName = context.getApplicationInfo().packageName;
                final String authority = hostName + "." + SdkCore.getOptions().authority + ".FileProvider";
                SdkCore.logger.e("Target apk path: {0}, hostName: {1}, authority: {2}", target,
                        hostName, authority);
                Uri uri = FileProvider.getUriForFile(context, authority, file);
                // Lets the installer read the content uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                SdkCore.logger.e("Target apk path: {0}, apk exists? {1}", target, file.exists());
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            final int target_sdk = context.getApplicationInfo().targetSdkVersion;
            final int sdk_int = Build.VERSION.SDK_INT;
            SdkCore.logger.d("Install apk failed: {0}, app package: {1}, app targetSdkVersion: {2}, " +
                    "system version: {3}", e.getMessage(), target, target_sdk, sdk_int);
        }

        return false;
    }

    public static boolean isForegroundCached() {
        // Falls back to a 5000 lifetime if setForegroundCheckInterval was never called.
        if (foregroundCache == null) {
            foregroundCache = new ForegroundCache(5000);
        }

        return foregroundCache.get();
    }

    // Queries the process list on every call, with no caching.
    public static boolean isForeground() {
        int importance = getRunningImportance();
        return isForegroundImportance(importance);
    }

    // Returns the importance of the process named like the app's package, or 0 when it is not
    // listed, the list is empty or the lookup throws.
    private static int getRunningImportance() {
        try {
            final ActivityManager am = (ActivityManager) SdkCore.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null && !processes.isEmpty()) {
                    for (ActivityManager.RunningAppProcessInfo p : processes) {
                        if (p.processName.equals(SdkCore.getAppContext().getPackageName())) {
                            return p.importance;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return 0;
    }

    private static boolean isForegroundImportance(int importance) {
        // 100：前台，230：可感知，200：可见
        return importance == 100
                || importance == 230
                || importance == 200;
    }

    /**
     * 启动指定包名的应用
     */
    public static boolean launchApp(Context context, String packageName) {
        // A null launch intent means the package is missing or has no launcher activity, and the
        // method returns false.
        final PackageManager pm = context.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                // Clears the package restriction that the launch intent carries.
                intent.setPackage(null);
                // A non-activity context needs NEW_TASK to start an activity; RESET_TASK_IF_NEEDED
                // brings an existing task of that app back to its launch state.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static PackageInfo getPackageInfo2(String packageName) {
        try {
            return SdkCore.getAppContext().getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName2() {
        // Each host getter below uses the same lazy load, and each returns its own default while
        // the load fails.
        if (appInfo == null) {
            appInfo = AppInfo.loadAppInfo();
        }
        return appInfo == null ? "" : appInfo.packageName;
    }

    public static String getChannel() {
        if (appInfo == null) {
            appInfo = AppInfo.loadAppInfo();
        }
        // A failed load still reports the default channel, not an empty string.
        return appInfo == null ? AppInfo.ORIGIN_NAME : appInfo.channel;
    }

    @NonNull
    public static String getSignatureHash() {
        if (appInfo == null) {
            appInfo = AppInfo.loadAppInfo();
        }
        // The fingerprint is computed on this first request, not during loadAppInfo.
        return appInfo == null ? "" : appInfo.getSignature();
    }

    public static int getVersionCode() {
        if (appInfo == null) {
            appInfo = AppInfo.loadAppInfo();
        }
        // -1 marks a failed load, since a real version code is never negative.
        return appInfo == null ? -1 : appInfo.versionCode;
    }

    public static String getVersionName2() {
        if (appInfo == null) {
            appInfo = AppInfo.loadAppInfo();
        }
        return appInfo == null ? "" : appInfo.versionName;
    }

    private static class ForegroundCache extends ComputedCache<Boolean> {
        public ForegroundCache(long lifetime) {
            super(lifetime);
        }

        @Override
        protected Boolean fetchValue() {
            int importance = getRunningImportance();
            return isForegroundImportance(importance);
        }
    }

    private static class GameCenterInfoCache extends ComputedCache<GameCenterInfo> {
        public GameCenterInfoCache() {
            super(60 * 1000);
        }

        @Override
        protected GameCenterInfo fetchValue() {
            // A fixed package; when it is not installed, the result keeps versionName null and
            // versionCode 0.
            final PackageInfo info = AppUtils.getPackageInfo2("com.m4399.gamecenter");
            final GameCenterInfo result = new GameCenterInfo();
            if (info != null) {
                result.versionName = info.versionName;
                result.versionCode = info.versionCode;
            }
            return result;
        }
    }

    private static class GameCenterInfo {
        public String versionName;
        public int versionCode;
    }
}
