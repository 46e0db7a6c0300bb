/*
 * Answers yes/no questions about the device: whether an intent resolves to an activity, whether a
 * package is installed or new enough, whether a network is up, and whether runtime permissions are
 * granted. Intent, network and permission checks read the application context held by SdkCore, so
 * that context must be set, through the SdkCore.Options constructor, before they are called.
 * Package lookups go through AppUtils.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

public class AppChecker {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String GAME_CENTER_PACKAGE = "com.m4399.gamecenter";
    /**
     * Runtime permissions start at API 23; hasPermissions uses this to skip the per-permission
     * checks on older systems.
     */
    @SuppressLint("AnnotateVersionCheck")
    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canResolveAction(String action) {
        Intent intent;
        // A null or empty action returns false without building an intent; otherwise the result is
        // true only if some activity can handle the implicit intent.
        if (!TextUtils.isEmpty(action) && canResolveIntent(intent = new Intent(action))) {
            return true;
        }

        return false;
    }

    public static boolean canResolvePackageAction(String action, String pkg) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            // Limiting the intent to pkg makes the check ask whether that one package handles the
            // action; a null pkg leaves the intent unrestricted.
            intent.setPackage(pkg);

            if (canResolveIntent(intent)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Non-Activity contexts, such as the application context, give false, so only an unfinished
     * Activity counts as alive.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing();
        }
        return false;
    }

    public static boolean isPackageInstalled(String packageName) {
        return AppUtils.getAppInfoByPackage(packageName) != null;
    }

    /**
     * A missing package gives false whatever versionCode is; the comparison is inclusive, so an
     * installed 120 passes a check for 120.
     */
    public static boolean isPackageVersionAtLeast(String packageName, int versionCode) {
        PackageInfo packageInfo = AppUtils.getPackageInfo2(packageName);
        return packageInfo != null && packageInfo.versionCode >= versionCode;
    }

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled(GAME_CENTER_PACKAGE);
    }

    public static boolean canResolveIntent(Intent intent) {
        Context context = SdkCore.getAppContext();
        PackageManager pm = context.getPackageManager();

        // resolveActivity returns null when no installed activity matches the intent.
        return intent.resolveActivity(pm) != null;
    }

    public static boolean isNetworkAvailable() {
        Context context = SdkCore.getAppContext();
        // getSystemService can return null, which is treated as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public static boolean hasPermissions(String... permissions) {
        // Below API 23 permissions are granted at install time, so the result is true without
        // checking. It is also true for an empty argument list, and false as soon as any one
        // permission is denied.
        if (isMarshmallowOrLater()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(SdkCore.getAppContext(), permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isQQInstalled() {
        return isPackageInstalled(QQ_PACKAGE);
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled(WECHAT_PACKAGE);
    }
}
