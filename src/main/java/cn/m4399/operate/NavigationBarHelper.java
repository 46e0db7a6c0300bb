package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;

/**
 * Height of the system navigation bar, for placing windows above it.
 */
public class NavigationBarHelper {

    /**
     * The bar's height in pixels for the given orientation, or 0 when the system has none.
     */
    public static int getNavigationBarOffset(boolean landscape, Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height",
                "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
