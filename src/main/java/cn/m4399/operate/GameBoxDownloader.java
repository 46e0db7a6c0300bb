/*
 * Downloads and installs an APK for a fixed package, using settings that init parses into a static
 * GameBoxConfig shared by every instance. The static download method runs one FileDownloadTask at
 * a time and relays its progress and result to an ActionCallback. The instance methods send a
 * request through a DownloadTracker, which shows a toast, installs an existing file or opens a
 * DownloadDialog. resolveRedirect swaps the configured APK URL for its redirect target in the
 * background. init must run first; three download entry points return silently while no config is
 * held.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.download.DownloadTask;
import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.download.FileDownloadTask;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.FileUtil;

public class GameBoxDownloader {

    public static DialogInterface.OnDismissListener dismissListener;
    /**
     * Set only by init with non-null JSON. Because it is static, a later init replaces the config
     * for every instance.
     */
    private static GameBoxConfig boxInfo;

    public static void download(final DownloadTask task, final ActionCallback<Void> cb) {
        final String from = task.getFilePath();
        // When a task is running, a second call returns without touching cb.
        if (null != downloadTask && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        downloadTask = new FileDownloadTask(new DefaultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Result codes 0 and -1 give the tracked task status 8, the value for which
                // startDownload installs the existing file. Other codes leave the status
                // unchanged.
                int c = result.getCode();
                cb.onFinished(c, result.getMessage(), result.getData());
                if (c == 0 || c == -1) {
                    task.setStatus(8);
                }
            }

            @Override
            public void onProgress(long... values) {
                cb.onProgress(values);
            }

            @Override
            public void onComplete() {
                cb.onStart();
            }
        });

        // The target file must be created and made world readable before the task gets this path.
        // If creation fails, cb gets code 3 with the I/O message. The new task is then stored but
        // never run, so its status is not RUNNING and later calls are not blocked.
        if (FileUtil.createFile(from)) {
            FileUtil.makeWorldReadable(from);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task.getUrl(), from);

            // Register the task.
            task.register();

            // Status 2 is the value for which startDownload only shows the running toast.
            task.setStatus(2);
        } else {
            cb.onFinished(3, ResUtils.getString2(ResUtils.getStringId("m4399_download_error_io")), null);
        }
    }

    public static void cancelDownload() {
        if (null != downloadTask) {
            // cancel(true) may interrupt the worker thread. Clearing the field lets the next
            // download start at once.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Single shared task; its RUNNING status is the guard in download.
     */
    static FileDownloadTask downloadTask;

    public static GameBoxConfig getBoxInfo() {
        return boxInfo;
    }

    public void downloadWithMessage(final Activity activity, String url, final boolean isForce, final int msgId) {
        if (boxInfo == null) return;
        // The resource string for msgId becomes the dialog message. The task is looked up by the
        // configured APK URL, while url goes to boxInfo.download.content.
        RequestKeyBuilder rq = new RequestKeyBuilder().appendSegment(ResUtils.getString2(msgId));
        DownloadTask t = DownloadTracker.obtainTask(boxInfo.apkDownloadUrl);
        t.setPackageName("com.m4399.gamecenter");
        startDownload(activity, t, url, isForce, rq.build());
    }

    public void downloadWithText(Activity activity, String url, final boolean isForce, String msg) {
        if (boxInfo == null) return;

        DownloadTask t = DownloadTracker.obtainTask(boxInfo.apkDownloadUrl);
        t.setPackageName("com.m4399.gamecenter");
        startDownload(activity, t, url, isForce, msg);
    }

    /**
     * Unlike the other entry points, this path always shows the dialog with callback and listener
     * and reports an event with msg as its source.
     */
    public void downloadWithCallback(Activity activity, String url, final boolean isForce, String msg,
                                     ResultCallback<Void> callback,
                                     DialogInterface.OnDismissListener listener) {
        if (boxInfo == null) return;
        DownloadTask t = DownloadTracker.obtainTask(boxInfo.apkDownloadUrl);
        t.setPackageName("com.m4399.gamecenter");
        startDownloadWithCallback(activity, t, url, isForce, msg, callback, listener);
    }

    public void downloadWithDefaultUrl(Activity activity, final boolean isForce, int msgId) {
        RequestKeyBuilder rq = new RequestKeyBuilder().appendSegment(ResUtils.getString2(msgId));
        // Uses the configured downloadMsgAsk as url and the resource string as the message.
        downloadWithText(activity, boxInfo.downloadMsgAsk, isForce, rq.build());
    }

    public void init(JSONObject json) {
        // Null JSON keeps the previous config.
        if (json != null) {
            boxInfo = new GameBoxConfig();
            boxInfo.parse(json);
        }
    }

    /**
     * Runs in the background. Until it finishes, tasks are obtained with the unresolved URL;
     * afterwards, with the resolved one.
     */
    public void resolveRedirect() {
        if (!TextUtils.isEmpty(boxInfo.apkDownloadUrl)) {
            new UrlResolveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, boxInfo.apkDownloadUrl);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UrlResolveTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Starts from the original URL, so a failure or a missing Location header returns it
            // unchanged.
            String downloadUrl = params[0];
            HttpURLConnection conn = null;
            try {
                conn = HttpMethod.HEAD.openConnection(Request.head().setUrl(params[0]));
                // Redirects are not followed, so the Location header of the first response can be
                // read.
                conn.setInstanceFollowRedirects(false);
                downloadUrl = conn.getHeaderField("Location");
                if (TextUtils.isEmpty(downloadUrl)) {
                    downloadUrl = params[0];
                }

                params[0] = downloadUrl;
            } catch (Exception e) {
                ActionLauncher.LOG.error("get gamebox download url failed {0}", e.getMessage());
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return downloadUrl;
        }

        @Override
        protected void onPostExecute(String downLoadUrl) {
            if (!(downLoadUrl.startsWith("http://") || downLoadUrl.startsWith("https://"))) {
                downLoadUrl = "https://" + downLoadUrl;
            }
            boxInfo.apkDownloadUrl = downLoadUrl;
        }
    }

    //资源下载弹框
    private void startDownload(final Activity activity, final DownloadTask task,
                               final String url,
                               final boolean isForce, final String msg) {
        boxInfo.download.content = url;

        DownloadTracker tracker = new DownloadTracker() {
            @Override
            protected void handleDownloadRequest(DownloadTask t) {
                // The status is re-read from the tracker's task for t's URL, with isForce passed
                // to refreshStatus. Status 2 only shows a toast. Status 8 installs the file if it
                // still exists and opens the dialog if it was deleted. Any other value opens the
                // dialog.
                int status = DownloadTracker.obtainTask(t.getUrl())
                        .refreshStatus(isForce);
                switch (status) {
                    case 2:
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_running"));
                        break;
                    case 8:
                        if (new File(t.getFilePath()).exists()) {
                            if (AppUtils.installApkPath(t.getFilePath())) {
                                UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_success"));
                            } else {
                                UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_open_file"));
                            }
                        } else {
                            new DownloadDialog(activity, t, isForce, msg).show();
                        }
                        break;
                    default:
                        new DownloadDialog(activity, t, isForce, msg).show();
                        break;
                }
            }
        };

        tracker.onDownloadRequest(task.getUrl());
    }

    private void startDownloadWithCallback(final Activity activity, final DownloadTask task,
                                           final String url, final boolean isForce, final String msg,
                                           final ResultCallback<Void> cb,
                                           DialogInterface.OnDismissListener dismissListener) {
        boxInfo.download.content = url;
        DownloadTracker tracker = new DownloadTracker() {
            @Override
            protected void handleDownloadRequest(DownloadTask t) {
                //弹出下载窗，回调结果
                new DownloadDialog(activity, t, isForce, msg, cb, dismissListener).show();
                // The event is reported each time the dialog is shown. A failure while building or
                // sending it is logged and does not affect the dialog.
                try {
                    JSONObject json = new JSONObject();
                    json.put("source", msg);
                    json.put("function_state",
                            ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_gbd_dialog_download_did_not")));
                    EventReporter.reportWithExtend(261, json.toString());
                } catch (Throwable throwable) {
                    SdkLog.logErrorWithThrowable(throwable, " exception: %s", throwable.getMessage());
                }
            }
        };
        tracker.onDownloadRequest(task.getUrl());
    }
}
