/*
 * Exposes fixed device facts that the static initializer reads once from Build, and classifies the
 * current network as WIFI, 2G, 3G, 4G, 5G, MOBILE or NO NETWORK. getNetworkType queries
 * ConnectivityManager on every call. The is... helpers compare its label with the groups that
 * isMobileType and isWifiType define, and toString includes a freshly read network type.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DeviceInfo {

    public static final String PLATFORM = "Android";
    private static final String NO_NETWORK = "NO NETWORK";
    public static final String MODEL;

    public static final String RELEASE;

    @SuppressLint("AnnotateVersionCheck")
    public static final int SDK_INT;

    public static final String SDK;

    static {
        // Read once at class load, so these values never change while the process runs.
        MODEL = Build.MODEL;

        RELEASE = Build.VERSION.RELEASE;

        SDK_INT = Build.VERSION.SDK_INT;
        SDK = String.valueOf(SDK_INT);
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkType() {
        // Queried on every call, so the label reflects the network state at that moment.
        final ConnectivityManager cm = (ConnectivityManager) SdkCore.getAppContext()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NO_NETWORK;
        }

        final NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not available, counts as no network before the type is
        // examined.
        if (info == null || !info.isAvailable()) {
            return NO_NETWORK;
        }

        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile up reports WIFI.
        final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            final NetworkInfo.State state = wifiInfo.getState();
            // A connection that is still being set up already counts as that type.
            if (state != null && (state == NetworkInfo.State.CONNECTED
                    || state == NetworkInfo.State.CONNECTING)) {
                return "WIFI";
            }
        }

        final NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.getState() != null && (mobileInfo.getState()
                == NetworkInfo.State.CONNECTED || mobileInfo.getState() == NetworkInfo.State.CONNECTING)) {
            // Maps the radio technology to a generation label: for example LTE gives 4G and EDGE
            // gives 2G.
            switch (mobileInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";

                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";

                case 20: // NR
                    return "5G";
                default:
                    // Subtypes not listed above fall back to their name: "wcdma" in any letter
                    // case gives 3G, and any other name gives MOBILE.
                    String subName = mobileInfo.getSubtypeName();
                    if (subName.equalsIgnoreCase("TD-SCDMA")
                            || subName.equalsIgnoreCase("WCDMA")
                            || subName.equalsIgnoreCase("CDMA2000")) {
                        return "3G";
                    }
                    return "MOBILE";
            }
        }
        // Reached when the active network is neither Wi-Fi nor mobile, for example ethernet, or
        // when neither is connected.
        return NO_NETWORK;
    }

    public static boolean isMobileNetwork() {
        return isMobileType(getNetworkType());
    }

    public static boolean isMobileType(@NonNull String type) {
        // MOBILE is included so that unrecognised mobile subtypes still count as mobile.
        return "2G".equals(type) || "3G".equals(type) || "4G".equals(type) || "5G".equals(type) || "MOBILE".equals
                (type);
    }

    public static boolean isWifiNetwork() {
        return isWifiType(getNetworkType());
    }

    public static boolean isWifiType(@NonNull String type) {
        return "WIFI".equals(type);
    }

    public static boolean isNoNetwork() {
        return NO_NETWORK.equals(getNetworkType());
    }

    @NonNull
    @Override
    public String toString() {
        // Calls getNetworkType on each use, so the text can differ between calls.
        return "Device{" +
                "Platform='" + PLATFORM + '\'' +
                ", Model='" + MODEL + '\'' +
                ", SystemVersion='" + RELEASE + '\'' +
                ", SDK_INT=" + SDK_INT +
                ", SDK='" + SDK + '\'' +
                ", networkType='" + getNetworkType() + '\'' +
                '}';
    }
}
