/*
 * Looks up the app context's resources by name or by id, converts between dp and pixels, and
 * reports the screen size. Every name-based lookup goes through getResId, which asks
 * Resources.getIdentifier in the context's own package; an unknown name therefore yields 0, and a
 * following Resources call on 0 throws. Display metrics come from the activity captured by
 * initDisplayMetrics once it has run, otherwise from the context's resources. The short names at
 * the end delegate to the main methods.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * 用于获取资源文件的 id、文件内容等，如xml文件、图片、字符串、尺寸等
 */
@SuppressWarnings({"UnusedReturnValue", "WeakerAccess", "unused"})
public class ResUtils {
    // Null until initDisplayMetrics runs; once set, it takes precedence over the context's
    // metrics.
    private static DisplayMetrics displayMetrics;

    public static int getAnimId(String resName) {
        return getResId(resName, "anim");
    }

    public static int getArrayId(String resName) {
        return getResId(resName, "array");
    }

    public static int getBoolId(String resName) {
        return getResId(resName, "bool");
    }

    public static boolean getBool(String boolResName) {
        // Resolves the name first, so an unknown name ends in a not-found exception rather than
        // false.
        return getResources2().getBoolean(getBoolId(boolResName));
    }

    public static int getColorId(String resName) {
        return getResId(resName, "color");
    }

    public static int getColor2(int colorResId) {
        // Uses the theme-less Resources.getColor.
        return getResources2().getColor(colorResId);
    }

    public static int getColorByName(String colorResName) {
        return getResources2().getColor(getColorId(colorResName));
    }

    public static ColorStateList getColorStateList2(int resId) {
        return getResources2().getColorStateList(resId);
    }


    public static int getDimenId(String resName) {
        return getResId(resName, "dimen");
    }

    public static int getDimensionPixelOffset2(int resId) {
        return getResources2().getDimensionPixelOffset(resId);
    }

    public static int getDimensionPixelOffsetByName(String resName) {
        return getResources2().getDimensionPixelOffset(getDimenId(resName));
    }

    public static int getDrawableId(String resName) {
        return getResId(resName, "drawable");
    }

    public static Drawable getDrawable2(int resId) {
        return getResources2().getDrawable(resId);
    }

    public static Drawable getDrawableByName(String drawableResName) {
        return getResources2().getDrawable(getDrawableId(drawableResName));
    }

    public static int getIdId(String resName) {
        return getResId(resName, "id");
    }

    public static int getIntegerId(String resName) {
        return getResId(resName, "integer");
    }

    public static int getInteger2(int resId) {
        return getResources2().getInteger(resId);
    }

    public static int getIntegerByName(String integerResName) {
        return getResources2().getInteger(getIntegerId(integerResName));
    }

    public static int getLayoutId(String resName) {
        return getResId(resName, "layout");
    }

    public static int getRawId(String resName) {
        return getResId(resName, "raw");
    }

    public static int getStringId(String resName) {
        return getResId(resName, "string");
    }

    public static String getString2(int resId) {
        return getContext().getString(resId);
    }

    public static String getStringFormat(int stringId, Object... args) {
        // The arguments fill the format specifiers of the string resource.
        return getContext().getString(stringId, args);
    }

    public static String getStringByName(String resName) {
        return getContext().getString(getStringId(resName));
    }

    public static String getStringFormatByName(String stringName, Object... args) {
        return getContext().getString(getStringId(stringName), args);
    }

    public static int getStyleId(String resName) {
        return getResId(resName, "style");
    }

    private static int getResId(String resName, String resType) {
        // Searches only the package of the app context, so resources of other packages are not
        // found.
        return getResources2().getIdentifier(resName, resType, getContext().getPackageName());
    }

    /**
     * 获取全局配置的 Context。
     */
    private static Context getContext() {
        return SdkCore.getAppContext();
    }

    public static int pxToDp(float pxValue) {
        // Adds 0.5 before truncating to round to the nearest integer: at density 3, 100 px gives
        // 33.83, so 33, and 101 px gives 34.17, so 34.
        return (int) (pxValue / getDisplayMetrics2().density + 0.5f);
    }

    public static int dpToPx(float dpValue) {
        // Truncates without rounding: at density 1.5, 15 dp gives 22.5, so 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getDisplayMetrics2());
    }

    public static DisplayMetrics getDisplayMetrics2() {
        //尝试获得根 activity 的 DisplayMetrics
        if (null != displayMetrics) {
            return displayMetrics;
        }
        //尝试获得 Context 设置的 DisplayMetrics
        return getResources2().getDisplayMetrics();
    }

    public static void initDisplayMetrics(Activity dstActivity) {
        final DisplayMetrics outMetrics = new DisplayMetrics();
        // Captures the metrics of the activity's default display and replaces any earlier capture
        // for all later conversions.
        dstActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        displayMetrics = outMetrics;
    }

    public static Resources getResources2() {
        return getContext().getResources();
    }

    public static int getScreenWidth() {
        // Uses the same metrics source as the dp conversions, so the captured activity metrics win
        // once they are set.
        return getDisplayMetrics2().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics2().heightPixels;
    }

    // Other names the callers use for the members above.
    public static String getString(int resId) { return getString2(resId); }
    public static String string2(int resId) { return getString2(resId); }
    // Same name, different result: getString(int) returns text while getString(String) returns an
    // id, and likewise getDrawable(int) returns a drawable, getDrawable(String) returns an id, and
    // color(String) returns an id, not a color.
    public static int getString(String resName) { return getStringId(resName); }
    public static int stringId(String resName) { return getStringId(resName); }
    public static int findStringId(String resName) { return getStringId(resName); }
    public static int getColor(int colorResId) { return getColor2(colorResId); }
    public static int color(String resName) { return getColorId(resName); }
    public static ColorStateList getColorStateList(int resId) { return getColorStateList2(resId); }
    public static Drawable getDrawable(int resId) { return getDrawable2(resId); }
    public static int getDrawable(String resName) { return getDrawableId(resName); }
    public static int drawableId(String resName) { return getDrawableId(resName); }
    public static Resources getResources() { return getResources2(); }
    public static int id(String resName) { return getIdId(resName); }
    public static int viewId(String resName) { return getIdId(resName); }
    public static int findId(String resName) { return getIdId(resName); }
    public static int getId(String resName) { return getIdId(resName); }
    public static int layoutId(String resName) { return getLayoutId(resName); }
    public static int findLayoutId(String resName) { return getLayoutId(resName); }
    public static int dimenId(String resName) { return getDimenId(resName); }
    public static int dimen(String resName) { return getDimenId(resName); }
    public static int styleId(String resName) { return getStyleId(resName); }
    public static int dp2px(float dpValue) { return dpToPx(dpValue); }
}
