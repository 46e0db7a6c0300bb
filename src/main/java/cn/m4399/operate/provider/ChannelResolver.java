/*
 * Finds a distribution channel string and caches it in encrypted prefs under one key.
 * resolveChannel does nothing while a non-empty cached value exists. Otherwise it takes the
 * manifest metadata value and stores it at once. If that value is empty, it scans the installed
 * APK on a background thread for a marker directory and stores the name it extracts. A static flag
 * allows at most one APK scan per process.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ChannelResolver {
    private static final String CHANNEL_KEY_FTNN = "FTNN_CHANNEL_ID";
    private static final String CHANNEL_KEY_CANAL = "CANAL_IDENTIFIER";
    /**
     * Static and never reset. It is set before the scan starts, so later resolveChannel calls in
     * the same process skip the scan even if it stored an empty string.
     */
    protected static boolean channelChecked;

    void resolveChannel() {
        if (TextUtils.isEmpty(getCachedChannel())) {
            String channelFromManifest = readManifestChannel();
            if (!TextUtils.isEmpty(channelFromManifest)) {
                EncryptedPrefs.writeString(CHANNEL_KEY_CANAL, channelFromManifest);
            } else if (!channelChecked) {
                channelChecked = true;
                // Runs on the parallel thread pool instead of AsyncTask's default serial executor.
                new ChannelFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    String getCachedChannel() {
        return EncryptedPrefs.readString(CHANNEL_KEY_CANAL, "");
    }

    private String readManifestChannel() {
        Context ctx = SdkCore.getAppContext();
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(CHANNEL_KEY_FTNN)) {
                // Bundle values are Objects; a numeric meta-data value comes back as an Integer,
                // so it is turned into text here.
                return String.valueOf(info.metaData.get(CHANNEL_KEY_FTNN));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static class ChannelFetchTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                ApplicationInfo info = AppUtils.getApplicationInfo2();
                if (info != null) {
                    // The APK at sourceDir is opened as a zip; the finally block closes it even
                    // when a match returns early.
                    ZipFile zipfile = new ZipFile(info.sourceDir);
                    try {
                    Enumeration e = zipfile.entries();

                    while (e.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        String entryName = entry.getName();
                        // Looks for an empty directory entry whose name contains the marker. For
                        // "assets/m4399_abc/" the substring runs from just past the first
                        // underscore to the last slash, giving "abc". A name with no underscore
                        // starts the substring at index 0.
                        if (entry.isDirectory() && entry.getSize() == 0
                                && entryName.contains("assets/m4399")) {
                            String channel = entryName.substring(entryName.indexOf('_') + 1,
                                    entryName.lastIndexOf("/"));
                            return channel;
                        }
                    }
                    } finally {
                        zipfile.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Returned when there is no application info, no entry matches, or the zip cannot be
            // read.
            return "";
        }

        @Override
        protected void onPostExecute(String channel) {
            super.onPostExecute(channel);
            // Runs on the main thread and stores the result even when it is empty.
            EncryptedPrefs.writeString(CHANNEL_KEY_CANAL, channel);
        }
    }
}
