/*
 * Lets fullscreen windows draw into the display cutout area on Android P and later. The two public
 * entry points take an Activity or a Dialog, work out portrait orientation from an activity, and
 * pass the window to applyCutout, which changes nothing unless the window's theme sets
 * windowFullscreen to true.
 */
package cn.m4399.operate.support.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.AppChecker;

public class DisplayCutoutHelper {

    @TargetApi(Build.VERSION_CODES.P)
    private static void applyCutout(Window window, boolean portrait) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        if (window == null || !isFullscreen(window)) {
            return;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        View decorView = window.getDecorView();
        if (portrait) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            int flags = decorView.getSystemUiVisibility() &
                    ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Reads windowFullscreen from the theme of the window's context; any value that is not a
     * boolean counts as not fullscreen.
     */
    private static boolean isFullscreen(Window window) {
        TypedValue resref = new TypedValue();
        final Resources.Theme theme = window.getContext().getTheme();
        int[] SYSTEM = new int[]{android.R.attr.windowFullscreen};
        TypedArray systemFullscreen = theme.obtainStyledAttributes(SYSTEM);
        systemFullscreen.getValue(0, resref);
        systemFullscreen.recycle();

        // ResourceType: 18 is bool
        if (resref.type == 18) {
            return resref.data != 0;
        }

        return false;
    }

    /**
     * Portrait when the rotation is 0 or 180 degrees, or when the activity requested portrait; an
     * activity that is not alive counts as not portrait. Example: a display rotated 90 degrees
     * with SCREEN_ORIENTATION_PORTRAIT requested still reports portrait.
     */
    public static boolean isPortrait(Activity ctx) {
        if (!AppChecker.isActivityAlive(ctx)) {
            return false;
        }
        final int rotation = ctx.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180 ||
                ctx.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static void applyForActivity(Activity ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        applyCutout(ctx.getWindow(), isPortrait(ctx));
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static void applyForDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        applyCutout(dialog.getWindow(), isPortrait(dialog.getOwnerActivity()));
    }
}
