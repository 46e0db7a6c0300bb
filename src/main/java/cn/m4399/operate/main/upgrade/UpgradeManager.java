/*
 * Static entry points for the upgrade flow. checkUpgrade runs CheckUpgradeTask and showDialog
 * delegates to UpgradeDialogs. downloadUpgrade fetches either the patch or the full APK into the
 * model's download path, and installUpgrade installs a ready APK or first merges a ready patch
 * with TaskMerge. The model carries the download path and the patch choice between steps and is
 * notified through onDownloadFinished and onPatchMerged. Every task here runs on AsyncTask's
 * thread pool executor.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.PaymentInfo;
import cn.m4399.operate.UpdateStatistics;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.download.FileDownloadTask;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;

public class UpgradeManager {
    /**
     * Package-wide logger, also used by TaskMerge and UpgradeDialogs.
     */
    static final SdkLogger log = LogHelper.createLogger("Upgrade");
    /**
     * Divisor for showing bytes as MB, e.g. 1,572,864 bytes / bytesPerMb = 1.5.
     */
    public static final float bytesPerMb = 1024f * 1024;

    /**
     * 检查更新
     */
    public static void checkUpgrade(ActionCallback<PaymentInfo> callback) {
        // Uses the thread pool executor rather than AsyncTask's default serial one, so the check
        // doesn't wait behind other serial tasks.
        new CheckUpgradeTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 显示升级对话框
     */
    public static void showDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        UpgradeDialogs.show(model, listener);
    }

    /**
     * 下载更新
     */
    public static void downloadUpgrade(final UpgradeModel model, final ActionCallback<Void> callback) {
        UpdateStatistics.reportDownload();

        // 下载前置准备
        String destPath = model.getDownloadPath();

        // 创建下载任务
        AsyncTask<String, Long, Result<Void>> task = new FileDownloadTask(new DefaultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                int code = result.getCode();
                // Only codes 0 and -1 mark the model's download as finished, before the caller
                // hears of it, so it may install at once. Every other code leaves it unchanged.
                if (code == 0 || code == -1) {
                    model.onDownloadFinished();
                }
                callback.onFinished(code, result.getMessage(), result.getData());
            }

            @Override
            public void onProgress(long... progresses) {
                callback.onProgress(progresses);
            }

            @Override
            public void onComplete() {
                callback.onStart();
            }
        });

        // 开始下载
        if (FileUtil.createFile(destPath)) {
            FileUtil.makeWorldReadable(destPath);

            // Task arguments are URL, destination and expected MD5, taken from either the patch
            // fields or the full APK fields as the model chooses.
            if (model.isPatchUpgrade()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getPatchUrl(), destPath, model.getPatchMd5());
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getApkUrl(), destPath, model.getApkMd5());
            }
        } else {
            callback.onFinished(3,
                    ResUtils.getString2(ResUtils.getStringId("m4399_download_error_io")),
                    null);
        }
    }

    /**
     * 检查是否有版本升级
     */
    public static void requestUpgradeInfo(ResultCallback<UpgradeModel> callback) {
        new UpgradeChecker().checkUpgrade(callback);
    }

    /**
     * 安装升级文件
     */
    public static void installUpgrade(final UpgradeModel model, final ActionCallback<Void> callback) {
        UpdateStatistics.reportInstall();

        // A ready APK is checked first and wins over a ready patch; it reports progress 5 and goes
        // straight to the installer.
        if (model.isApkReady()) {
            // 不需要合并，直接安装
            callback.onProgress(5);
            if (!AppUtils.installApk(new File(model.getDownloadPath()))) {
                callback.onFinished(3,
                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")),
                        null);
            }
        } else if (model.isPatchReady()) {
            // 合并后再安装
            TaskMerge task = new TaskMerge();
            task.setListener(new ActionCallback<Void>() {
                @Override
                public void onProgress(long... progresses) {
                    callback.onProgress(progresses);
                    // TaskMerge sends progress 5 only after a successful merge, so the model hears
                    // of the merge before the install starts.
                    if (progresses[0] == 5) {
                        model.onPatchMerged();
                    }
                }

                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onFinished(int code, String message, Void result) {
                    callback.onFinished(code, message, null);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    model.getSourcePath(), model.getDownloadPath());
        } else {
            // With neither file ready, nothing starts and the caller gets code 3.
            callback.onFinished(3,
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_upd_error_no_file")),
                    null);
        }
    }
}
