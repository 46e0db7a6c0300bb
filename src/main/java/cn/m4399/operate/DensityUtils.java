/*
 * Converts between dp, sp and pixel sizes using the display metrics from ResUtils.getResources2().
 */
package cn.m4399.operate;

import android.util.TypedValue;

import cn.m4399.operate.support.ResUtils;

public class DensityUtils {
    public static int dp2px(float dpValue) {
        float scale = ResUtils.getResources2()
                .getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5F);
    }

    static int dip2pxInt(int value) {
        // Unlike dp2px, the cast truncates: 10 dp at density 2.75 gives 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ResUtils.getResources2().getDisplayMetrics());
    }

    public static int px2dp(float pxValue) {
        float scale = ResUtils.getResources2()
                .getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5F);
    }

    static int sp2pxInt(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, ResUtils.getResources2().getDisplayMetrics());
    }

    public static int px2sp(float pxValue) {
        float fontScale = ResUtils.getResources2()
                .getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5F);
    }

    /**
     * Treats its argument as sp, whatever the parameter is called, scaling by scaledDensity with
     * the same rounding.
     */
    public static int sp2px(float pxValue) {
        float fontScale = ResUtils.getResources2()
                .getDisplayMetrics().scaledDensity;
        return (int) (pxValue * fontScale + 0.5F);
    }
}
