/*
 * Receives download requests, e.g. from a WebView, and decides per URL whether to report an
 * installed app, install a finished APK or start a DownloadTask. activeTasks is the static
 * registry shared with DownloadTask.start and register; CompletionReceiver, registered through
 * registerCompletionReceiver, refreshes every registered task from DownloadManager whenever any
 * download completes.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTracker implements DownloadListener {
    /**
     * States are distinct bits; 1, 2, 4, 8 and 16 equal DownloadManager's STATUS_PENDING,
     * STATUS_RUNNING, STATUS_PAUSED, STATUS_SUCCESSFUL and STATUS_FAILED, so CompletionReceiver
     * stores that column's value straight into a task.
     */
    public static final int STATE_INSTALLED = 0;
    public static final int STATE_NOT_DOWNLOADED = 1;
    public static final int STATE_RUNNING = 1 << 1;
    public static final int STATE_PAUSED = 1 << 2;
    public static final int STATE_DOWNLOADED = 1 << 3;
    public static final int STATE_FAILED = 1 << 4;

    /**
     * Keyed by download URL, kept in insertion order; filled by DownloadTask.start and register.
     */
    static final Map<String, DownloadTask> activeTasks = new LinkedHashMap<>();

    /**
     * Returns the registered task for the URL, or a new one that is not registered until it is
     * started.
     */
    public static DownloadTask obtainTask(String urlProvided) {
        DownloadTask downloaded = activeTasks.get(urlProvided);
        if (downloaded != null) {
            return downloaded;
        }

        /* Create a new empty projection. */
        return new DownloadTask(urlProvided);
    }

    /**
     * An already registered task is returned as is, keeping its own package name rather than
     * pkgName.
     */
    public static DownloadTask obtainNamedTask(String urlProvided, String pkgName) {
        DownloadTask downloaded = activeTasks.get(urlProvided);
        if (downloaded != null) {
            return downloaded;
        }

        /* Create a new empty projection. */
        DownloadTask downloadTask = new DownloadTask(urlProvided);
        downloadTask.setPackageName(pkgName);

        return downloadTask;
    }

    public static void registerCompletionReceiver(Context ctx) {
        IntentFilter completionFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The overload taking RECEIVER_EXPORTED is used from API 33, where those flags exist; each
        // call registers a further receiver on the application context.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.getApplicationContext().registerReceiver(new CompletionReceiver(), completionFilter,
                    Context.RECEIVER_EXPORTED);
        } else {
            ctx.getApplicationContext().registerReceiver(new CompletionReceiver(), completionFilter);
        }
    }

    protected void handleDownloadRequest(DownloadTask task) {
        // The status comes from the registered task when one exists, while the file path and start
        // below use the passed task.
        DownloadTask foundTask = obtainTask(task.url);

        // STATE_PAUSED and any value without a case fall to default and start the download again.
        switch (foundTask.refreshStatus()) {
            case DownloadTracker.STATE_INSTALLED:
                UiHelper.showToastResource(
                        ResUtils.getStringId("m4399_download_toast_install_already"));
                break;
            case DownloadTracker.STATE_RUNNING:
                UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_running"));
                break;
            case DownloadTracker.STATE_DOWNLOADED:
                // task.filePath is the default location, which can differ from the path
                // CompletionReceiver stored in the registered task.
                if (new File(task.filePath).exists()) {
                    // A false result from installApkPath shows the open-file toast instead of the
                    // success one.
                    if (AppUtils.installApkPath(task.filePath)) {
                        UiHelper.showToastResource(
                                ResUtils.getStringId("m4399_download_toast_success"));
                    } else {
                        UiHelper.showToastResource(
                                ResUtils.getStringId("m4399_download_toast_open_file"));
                    }
                } else {
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_pending"));
                    task.start();
                }
                break;
            case DownloadTracker.STATE_NOT_DOWNLOADED:
            default:
                // Starting replaces any registered task for this URL with this new one.
                task.start();
                UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_pending"));
        }
    }

    public void onDownloadRequest(String downloadUrl) {
        handleDownloadRequest(new DownloadTask(downloadUrl));
    }

    public void downloadWithName(String downloadUrl, String pkgName) {
        DownloadTask task = new DownloadTask(downloadUrl);
        task.setPackageName(pkgName);
        handleDownloadRequest(task);
    }

    /**
     * Only the URL from the WebView is used; user agent, disposition, MIME type and length are
     * ignored.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        onDownloadRequest(url);
    }

    /**
     * Receive download completions from DownloadManager and update the status and file path of
     * the tracked tasks.
     */
    private static class CompletionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's own download id is not read; every registered task is queried by its
            // requestId.
            DownloadManager dm =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            for (Map.Entry<String, DownloadTask> entry : activeTasks.entrySet()) {
                DownloadTask task = entry.getValue();

                // Query the download task.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(task.requestId);
                Cursor cursor = dm.query(query);

                // No row for the id leaves the task unchanged.
                if (cursor.moveToFirst()) {
                    task.status =
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    // Get the downloaded file path.
                    String downloadedFilepath = null;
                    // From API 24 COLUMN_LOCAL_FILENAME is deprecated, so the local URI is read
                    // instead and its path taken.
                    if (Build.VERSION.SDK_INT > 23) {
                        String uri =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uri != null) {
                            downloadedFilepath = Uri.parse(uri).getPath();
                        }
                    } else {
                        downloadedFilepath =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    // When a path is found the task now points at the real file, so refreshStatus
                    // checks the downloaded APK.
                    if (downloadedFilepath != null) {
                        task.filePath = downloadedFilepath;
                        task.fileName =
                                downloadedFilepath.substring(downloadedFilepath.lastIndexOf('/') + 1);
                    }

                    SdkCore.logger.forceLogMessage("Receive download completed: {0}", task);
                }
                // Closed for every task, matched or not.
                cursor.close();
            }
        }
    }
}
