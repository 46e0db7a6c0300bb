/*
 * Web page fragment that finishes its activity whenever a broadcast matching
 * UserCenterHelper.closeFilter arrives, and keeps StatusBarInsetHelper in step with the page. The
 * receiver is registered on the activity in initViews and unregistered in onDestroy, which also
 * switches floating mode off. Subclasses choose floating mode through isFloatingEnabled, and
 * orientation changes rerun the adapter-based adjustment.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    private BroadcastReceiver receiver;

    private void registerCloseReceiver(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any Throwable from finishing is printed and swallowed.
                try {
                    finishActivity2();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Android 13 and above take an explicit export flag; older versions use the two-argument
        // call, where that flag constant does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            activity.registerReceiver(receiver, UserCenterHelper.closeFilter(), Context.RECEIVER_EXPORTED);
        }else {
            activity.registerReceiver(receiver, UserCenterHelper.closeFilter());
        }
    }

    @Override
    public void onDestroy() {
        // Skips unregistering when nothing was registered; clearing the field keeps a repeat call
        // from unregistering twice.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

        StatusBarInsetHelper.setFloatingEnabled(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarInsetHelper.adjustActivity(getActivity());
    }

    @Override
    protected void initViews() {
        super.initViews();

        StatusBarInsetHelper.setFloatingEnabled(isFloatingEnabled());
        StatusBarInsetHelper.adjustByAdapter(getActivity());

        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        StatusBarInsetHelper.adjustByAdapter(getActivity());
    }

    /**
     * Hook for subclasses; returning true turns floating mode on in initViews.
     */
    protected boolean isFloatingEnabled() {
        return false;
    }
}
