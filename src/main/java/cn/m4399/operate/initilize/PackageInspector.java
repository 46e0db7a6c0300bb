/*
 * Answers questions about an installed package for the SDK's startup checks: which required
 * activities, services or assets are absent, which permissions it requests, whether multi-window
 * resizing is off or fully handled by the launcher activity, and whether the SDK's file provider
 * uses the expected authority. Most lookups go through PackageManager, AssetManager or reflection
 * on hidden fields and swallow failures, falling back to an empty list, false or true as each
 * method chooses. The resize check compares against the shared static expectedResizeMode, which
 * stays 0 unless something assigns it before isResizeDisabled runs.
 */
package cn.m4399.operate.initilize;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.os.Process;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PackageInspector {
    /**
     * Fully qualified class name matched against ProviderInfo.name in hasOwnFileProvider to find
     * the SDK's own provider entry.
     */
    private final static String fileProviderClass = "cn.m4399.operate.OpeFileProvider";

    /**
     * Bit tested in the hidden ApplicationInfo.privateFlags by isPrivateFlagSet, and also one of
     * the bits handlesAllConfigChanges requires in configChanges.
     */
    public static final int PRIVATE_RESIZE_FLAG = 0x00000800;

    /**
     * Compared for equality with the launcher activity's hidden resizeMode field; a match is taken
     * to mean the launcher has resizing disabled.
     */
    public static int expectedResizeMode;

    // 基于PackageManager::getPackageInfo, PackageInfo::activities
    // Activities，此Flag实际是GET_ACTIVITIES
    @NonNull
    static List<String>
    findMissingActivities(PackageManager pm, String pkgName, String[] activityNames) {
        try {
            // If the package lookup throws, the catch falls through to an empty list; if it
            // succeeds but lists no activities, findMissing also returns empty, so a failed lookup
            // never reports anything missing.
            ActivityInfo[] activities = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
            return findMissing(activities, activityNames);
        } catch (Throwable ignore) {
        }
        return new ArrayList<>();
    }

    // 基于PackageManager::getPackageInfo, PackageInfo::services
    // 注册的Service
    static List<String>
    findMissingServices(PackageManager pm, String pkgName, String[] serviceNames) {
        try {
            // Same fallback as the activity lookup: any failure or an empty service list yields no
            // missing names.
            ServiceInfo[] services = pm.getPackageInfo(pkgName, PackageManager.GET_SERVICES).services;
            return findMissing(services, serviceNames);
        } catch (Throwable ignore) {
        }
        return new ArrayList<>();
    }

    // 基于PackageManager::getPackageInfo, PackageInfo::requestedPermissions
    // 开发者申请的Permissions
    @NonNull
    static List<String>
    findRequestedPermissions(PackageManager pm, String pkgName) {
        try {
            PackageInfo info =
                    pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, which makes
            // Arrays.asList throw, so that case also ends in the empty list below; the returned
            // list is fixed-size and callers only read it.
            return Arrays.asList(info.requestedPermissions);
        } catch (Throwable ignore) {
        }
        return new ArrayList<>();
    }

    @NonNull
    static List<String> findMissingAssets(String[] assetNames) {
        // Each asset is opened and closed at once purely to test that it exists; only an
        // IOException marks it missing.
        List<String> missing = new ArrayList<>();
        for (String name : assetNames) {
            try {
                Context context = SdkCore.getAppContext();
                // With no app context nothing is opened and nothing is added, so every asset
                // counts as present.
                if (context != null) {
                    AssetManager assetManager = context.getResources().getAssets();
                    InputStream is = assetManager.open(name);
                    is.close();
                }
            } catch (IOException e) {
                missing.add(name);
            }
        }
        return missing;
    }

    private static List<String> findMissing(PackageItemInfo[] itemList, String[] infos) {
        // 解析结果为空时不报告缺失项
        List<String> missing = new ArrayList<>();
        // Treating an empty parse result as "nothing missing" keeps a failed or empty manifest
        // read from flagging every required name.
        if (itemList == null || itemList.length <= 0) {
            return missing;
        }

        // Plain nested scan with exact string equality on fully qualified names; a name repeated
        // in infos is reported once per repetition.
        for (String activity : infos) {
            boolean found = false;
            for (PackageItemInfo info : itemList) {
                if (activity.equals(info.name)) {
                    found = true;
                    break;
                }
            }
            // 未能找到，记为缺失项
            if (!found) {
                missing.add(activity);
            }
        }
        return missing;
    }

    private static boolean handlesAllConfigChanges(ActivityInfo activityInfo) {
        // All listed bits must be present in configChanges; one absent bit makes the activity
        // count as not handling its changes.
        int[] changes = new int[]{
                0x00000080,//          ActivityInfo.CONFIG_ORIENTATION
                0x00000400,//        ActivityInfo.CONFIG_SCREEN_SIZE
                0x00000020,//           ActivityInfo.CONFIG_KEYBOARD_HIDDEN
                0x00000100,//       ActivityInfo.CONFIG_SCREEN_LAYOUT
                0x00000010,//            ActivityInfo.CONFIG_KEYBOARD
                PackageInspector.PRIVATE_RESIZE_FLAG,
                0x40000000//            ActivityInfo.CONFIG_FONT_SCALE
        };
        for (int change : changes) {
            // ORing a bit in leaves the value unchanged only if the bit was already set; e.g.
            // configChanges 0x4A0 with change 0x100 gives 0x5A0, which differs, so the method
            // returns false.
            if ((change | activityInfo.configChanges) != activityInfo.configChanges) {
                return false;
            }
        }
        return true;
    }

    // true表示禁止了resizeableActivity，或启动Activity已声明全部configChanges
    static boolean isResizeDisabled(PackageManager pm, String pkgName) {
        // Starting at true means a failed package lookup skips the launcher check entirely and the
        // method answers true.
        boolean appResizeableActivityFalse = true;
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            appResizeableActivityFalse = isPrivateFlagSet(info.applicationInfo);
            SdkLog.debugLogFormat("*************** appResizeableActivityFalse : %s", appResizeableActivityFalse);
        } catch (Exception ignored) {
        }
        if (!appResizeableActivityFalse) {

            Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setPackage(pkgName);
            // Resolves the app's MAIN/LAUNCHER activities restricted to this package; this call is
            // outside any try block.
            final List<ResolveInfo> resolved = pm.queryIntentActivities(launcherIntent, 0);

            // Only the first resolved launcher activity is inspected; with none resolved the
            // method falls through and returns true.
            ResolveInfo next = resolved.isEmpty() ? null : resolved.iterator().next();
            if (next != null) {
                ActivityInfo launcherActivity = next.activityInfo;
                // A failed reflective read yields false here, so the decision then rests on
                // handlesAllConfigChanges.
                boolean launcherResizeableActivityFalse = isResizeModeMatch(launcherActivity);
                SdkLog.debugLogFormat("*************** launcherResizeableActivityFalse: %s", launcherResizeableActivityFalse);
                if (!launcherResizeableActivityFalse) {
                    // 可缩放时，需声明全部configChanges
                    return handlesAllConfigChanges(launcherActivity);
                }
            }
        }
        return true;
    }

    /**
     * Reads the hidden privateFlags field by reflection; a missing field or access failure leaves
     * the result false.
     */
    private static boolean isPrivateFlagSet(Object applicationInfo) {
        boolean result = false;
        try {
            Field field_privateFlags = applicationInfo.getClass().getDeclaredField("privateFlags");
            field_privateFlags.setAccessible(true);
            int privateFlags = field_privateFlags.getInt(applicationInfo);
            result = (privateFlags & PackageInspector.PRIVATE_RESIZE_FLAG) != 0;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Reads the hidden resizeMode field by reflection and tests it against expectedResizeMode; any
     * reflective failure returns false.
     */
    private static boolean isResizeModeMatch(ActivityInfo activityInfo) {
        boolean result = false;
        try {
            Field field_resizeMode = activityInfo.getClass().getDeclaredField("resizeMode");
            field_resizeMode.setAccessible(true);
            final int fieldValue = field_resizeMode.getInt(activityInfo);
            result = fieldValue == expectedResizeMode;
        } catch (Exception ignored) {
        }
        return result;
    }

    // 查询指定ContentProvider：OpeFileProvider使用了其他authority时返回false
    static boolean hasOwnFileProvider(PackageManager manager, String pkgName) {
        // The only authority accepted for the SDK's provider class: the package name plus
        // ".operate.FileProvider", e.g. "a.b" expects "a.b.operate.FileProvider".
        String onlyOwnFileProviderAtInternalStatus = pkgName + ".operate.FileProvider";

        int uid = Process.myUid();
        // Lists providers registered for this package name and running under the current process
        // uid.
        List<ProviderInfo> providerInfos = manager.queryContentProviders(pkgName, uid, 0);
        if (providerInfos != null && providerInfos.size() > 0) {
            try {
                for (ProviderInfo info : providerInfos) {
                    // Returns false only when the SDK provider class is declared under some other
                    // authority; a null or empty list, or no entry of that class, leaves the
                    // answer true.
                    if (PackageInspector.fileProviderClass.equals(info.name) && !onlyOwnFileProviderAtInternalStatus.equals(info.authority)) {
                        return false;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return true;
    }
}
