/*
 * Keeps one process-wide connectivity receiver and one listener in static fields, so each register
 * call replaces the previous listener. On each connectivity broadcast, it reads
 * DeviceInfo.getNetworkType. It calls the listener only when that type differs from the type it
 * last reported, and then records the new type.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.DeviceInfo;

public class NetworkChangeMonitor {
    /**
     * Null until the first report, so the first broadcast that finds a listener always reports.
     */
    private static String lastNetworkType;
    private static NetworkChangeListener listener;

    private static boolean registered;

    private static final BroadcastReceiver networkReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        if (lastNetworkType != null
                                && lastNetworkType.equals(DeviceInfo.getNetworkType())) {
                            // Broadcasts that leave the network type unchanged are dropped.
                            return;
                        }
                        if (listener != null) {
                            listener.onNetworkChanged(DeviceInfo.getNetworkType());
                            // The type is recorded only after a listener has received it, so
                            // broadcasts with no listener do not move the baseline.
                            lastNetworkType = DeviceInfo.getNetworkType();
                        }
                    }
                }
            };

    public static void unregister(Context context) {
        // The listener is cleared before unregistering, so delivery stops even if
        // unregisterReceiver throws. Any such exception is swallowed.
        listener = null;
        try {
            if (registered) {
                context.getApplicationContext().unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
        }
    }

    public static void register(Context context, NetworkChangeListener listener) {
        NetworkChangeMonitor.listener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers on the application context, so the receiver is not tied to the caller's
        // activity.
        context.getApplicationContext().registerReceiver(networkReceiver, filter);
        registered = true;
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(String networkType);
    }
}
