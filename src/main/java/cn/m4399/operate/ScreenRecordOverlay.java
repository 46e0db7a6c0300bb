/*
 * Builds window layout parameters for a small overlay pinned at the top-left corner. The window
 * takes no focus, lets touches outside it reach the windows behind, and reports them as outside
 * touches. It may also extend past the screen edges. The device brand picks an extra window title
 * and flags, and StatusBarInsetHelper makes a final adjustment before the params are returned.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScreenRecordOverlay {
    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        String brand = Build.BRAND;

        // On API 19 and up, one brand or one manufacturer also gets a translucent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ("blackshark".equals(brand) || "HUAWEI".equals(Build.MANUFACTURER)) {
                wmlp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }

        // TYPE_APPLICATION makes it an ordinary app window rather than a system overlay.
        wmlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wmlp.format = PixelFormat.RGBA_8888;

        //需要把悬浮窗放在左上角，坐标(0,0)
        wmlp.gravity = Gravity.START | Gravity.TOP;
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        String id = resolveTitle(wmlp, brand);
        wmlp.setTitle(id);

        StatusBarInsetHelper.adjustLayoutParams(wmlp);
        return wmlp;
    }

    /**
     * Maps Build.BRAND to a window title by exact, case-sensitive match and adds brand-specific
     * flags. A null or unlisted brand gets an empty title and no changes. The lint suppression
     * covers the raw mask ORed into flags.
     */
    @SuppressLint("WrongConstant")
    private static String resolveTitle(WindowManager.LayoutParams w, String brand) {
        String id = "";
        if (null == brand) {
            return id;
        }
        switch (brand) {
            case "vivo":
                id = "screen_record_menu";
                break;
            case "Xiaomi":
            case "blackshark":
            case "xiaomi":
                id = "com.miui.screenrecorder";
                w.flags |= 0x1028;
                break;
            case "HUAWEI":
            case "HONOR":
                id = "ScreenRecoderTimer";
                break;
            case "OPPO":
                id = "com.coloros.screenrecorder.FloatView";
                break;
            case "Meizu":
                id = "SysScreenRecorder";
                setMeizuFlags(w, 8192);
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Sets the flags field on a fresh vendor params object by reflection and attaches it as
     * meizuParams. Since the attach is the last step, any exception, such as a missing class or
     * field, is printed and leaves the params unchanged.
     */
    private static void setMeizuFlags(WindowManager.LayoutParams wmlp, int flags) {
        try {
            Class<?> objclass = Class.forName("android.view.MeizuLayoutParams");
            Field fieldFlags = objclass.getDeclaredField("flags");
            fieldFlags.setAccessible(true);
            Object obj = objclass.newInstance();
            fieldFlags.setInt(obj, flags);
            wmlp.getClass()
                    .getField("meizuParams")
                    .set(wmlp, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
