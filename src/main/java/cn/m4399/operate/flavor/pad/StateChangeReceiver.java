/*
 * Calls the held CheckFragment's refreshSteps on every broadcast, whatever the intent, and offers
 * a static helper that opens the system wireless settings.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the purchase check's steps when the network or an installed package changes.
 */
class StateChangeReceiver extends BroadcastReceiver {
    private final CheckFragment fragment;

    StateChangeReceiver(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.refreshSteps();
    }

    static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
