package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResUtils;

/**
 * 1key-login auth view's extend views binder.
 */
public class ExtendViewBinder {

    /**
     * Bind click listener to the extend views.
     *
     * @param activity The authenticate <code>Activity</code>.
     * @param items    The clickable items with their view ids and callback listeners.
     */
    public static void bindExtendViews(Activity activity, AuthUiConfig.ButtonConfig[] items) {
        // The lookup yields null when the layout has no view with this id. bindClickItems then
        // returns false.
        ViewGroup extendViewContainer = activity
                .findViewById(ResUtils.getIdId("ct_account_extend_view_container"));
        bindClickItems(extendViewContainer, items);
    }

    /**
     * Bind click listener to the extend view container.
     *
     * @param container The extend view's container.
     * @param items     The clickable items with their view ids and callback listeners.
     * @return {@code True} if the container and items were present.
     */
    public static boolean bindClickItems(ViewGroup container, AuthUiConfig.ButtonConfig[] items) {
        // False only for a missing container or no items. True is returned even if no item ends up
        // bound.
        if (container == null || items == null || items.length <= 0) {
            return false;
        }
        for (AuthUiConfig.ButtonConfig item : items) {
            View itemView = container.findViewById(item.textRes);
            // Items whose view is absent from the container, or that carry no listener, are
            // skipped without error.
            if (itemView == null || item.clickListener == null) {
                continue;
            }
            itemView.setFocusable(true);
            itemView.setClickable(true);
            itemView.setOnClickListener(item.clickListener);
        }
        return true;
    }
}
