package cn.m4399.operate;

import android.app.Activity;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.provider.SdkProvider;

/**
 * The "close every SDK page and go back to the game" broadcast, and the side padding of pages
 * shown beside the user centre.
 */
public class UserCenterHelper {

    public static IntentFilter closeFilter() {
        return WindowLayoutHelper.createCloseFilter("userCenter");
    }

    public static void sendCloseBroadcast(Activity activity) {
        WindowLayoutHelper.sendCloseBroadcasts(activity);
    }

    /**
     * In portrait, a page that is not full screen keeps the user centre's side margins.
     */
    public static void applyPadding(Activity activity, View parent, boolean fullscreen) {
        if (activity == null || parent == null || fullscreen
                || SdkProvider.getInstance().getFloatButton().isLandscape()) {
            return;
        }
        parent.setPadding(WindowLayoutHelper.getWindowDimension(activity.getWindow(), "left"), 0,
                WindowLayoutHelper.getWindowDimension(activity.getWindow(), "right"), 0);
    }
}
