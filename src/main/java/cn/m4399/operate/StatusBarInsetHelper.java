package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Status bar and display cutout handling for SDK windows. The long side is recorded once a
 * cutout has been seen; 0 means none is known.
 */
public class StatusBarInsetHelper {
    private static int longSide;
    private static boolean floatingEnabled;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static int getLongSide() {
        return longSide;
    }

    public static void setFloatingEnabled(boolean enabled) {
        floatingEnabled = enabled;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void adjustActivity(Activity activity) {
        if (activity == null || !isSupported()) {
            return;
        }
        new DisplayCutoutHelper().adjustActivity(activity);
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets != null && insets.getDisplayCutout() != null) {
            longSide = Math.max(decor.getWidth(), decor.getHeight());
        }
    }

    /**
     * Adjusts again after a change; floating pages leave the status bar to the page below.
     */
    public static void adjustByAdapter(Activity activity) {
        if (!floatingEnabled) {
            adjustActivity(activity);
        }
    }

    public static void adjustDialog(Dialog dialog) {
        if (isSupported()) {
            new DisplayCutoutHelper().adjustDialog(dialog);
        }
    }

    public static void adjustLayoutParams(WindowManager.LayoutParams params) {
        if (isSupported()) {
            new DisplayCutoutHelper().applyCutoutMode(params);
        }
    }
}
