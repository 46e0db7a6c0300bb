/*
 * Runs an upgrade check off the main thread. It finds the installed APK, picks a directory for a
 * later download, hashes the APK with MD5, and passes the path, hash and directory to
 * UpgradeChecker.fetchUpgrade. The listener gets onStart before the background work and onFinished
 * with the result's code, message and data afterwards; AsyncTask runs both callbacks on the main
 * thread.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.PaymentInfo;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.security.Md5Utils;

import java.io.File;

class CheckUpgradeTask extends AsyncTask<Void, Void, Result<UpgradeModel>> {
    private final ActionCallback<PaymentInfo> listener;

    CheckUpgradeTask(ActionCallback<PaymentInfo> listener) {
        this.listener = listener;
    }

    private String getSourceDir() {
        ApplicationInfo applicationInfo = AppUtils.getApplicationInfo2();

        // Missing application info yields null, which doInBackground turns into result code 3
        // before any file work.
        return null != applicationInfo ? applicationInfo.sourceDir : null;
    }

    /**
     * 选择下载目录
     */
    private String pickDownloadDir(String source) {
        String dirName = SdkCore.getOptions().sdkName;
        Context context = SdkCore.getAppContext();
        File tmpDir;

        // The external files dir is chosen only when storage is mounted, the dir exists and free
        // space exceeds 1.5 times the APK size; every other case falls through to the app cache
        // dir.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 外部存储已挂载：外部文件目录 + / + dirName
            tmpDir = context.getExternalFilesDir(null);

            if (null != tmpDir && tmpDir.exists()) {
                // 查看可用空间
                StatFs sf = new StatFs(tmpDir.getPath());

                // 待检测目标文件大小（M）
                long targetSize = new File(source).length() >> 20;
                // 可用空间是否大于 1.5 倍目标文件大小
                if ((sf.getAvailableBlocks() >> 10) * (sf.getBlockSize() >> 10) > 1.5 * targetSize) {
                    // Sizes are in whole MB via shifts. With 4096-byte blocks and 2,560,000 free
                    // blocks, (2,560,000>>10)*(4096>>10) = 2500*4 = 10000, which beats 1.5*60 = 90
                    // for a 60 MB APK. Block sizes under 1024 bytes make the product 0, and an APK
                    // under 1 MB gives a target of 0.
                    return tmpDir.getAbsolutePath() + File.separator + dirName;
                }
            }
        }

        // 否则使用内部缓存目录 + / + dirName
        tmpDir = context.getCacheDir();
        String path = tmpDir.getAbsolutePath() + File.separator + dirName;
        // The cache path is created and made world readable here; the external path is returned
        // without these steps.
        FileUtil.ensureDirs(path);
        FileUtil.makeWorldReadable(path);

        return path;
    }


    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected Result<UpgradeModel> doInBackground(Void... params) {
        // 获取当前安装包路径
        String sourcePath = getSourceDir();
        if (null == sourcePath) {
            return new Result<>(3, false,
                    ResUtils.getStringId("m4399_ope_upd_check_source_error"));
        }

        // The directory is picked before the request, so it is sent along with the path and hash
        // of the current APK.
        final String downloadDir = pickDownloadDir(sourcePath);
        final File apk = new File(sourcePath);

        // 发起请求
        return UpgradeChecker.fetchUpgrade(sourcePath, Md5Utils.getFileMd5(apk),
                downloadDir);
    }

    @Override
    protected void onPostExecute(Result<UpgradeModel> result) {
        listener.onFinished(result.getCode(), result.getMessage(), result.getData());
    }
}
