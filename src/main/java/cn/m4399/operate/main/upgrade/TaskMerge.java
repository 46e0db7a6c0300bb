/*
 * Rebuilds a full APK from the installed source APK and a downloaded patch through the native
 * applyPatch, then launches the installer. Callers set the listener and execute with the source
 * path first and the patch path second. onPreExecute reports progress 4, and success reports 5
 * before install. Any failure reports its code and deletes the partial output.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, Result<Void>> {
    private String destPath;
    ActionCallback<Void> listener;

    public void setListener(ActionCallback<Void> listener) {
        this.listener = listener;
    }

    @Override
    protected Result<Void> doInBackground(String... params) {
        String source = params[0], patch = params[1];
        if (!FileUtil.isReadable(patch) || !FileUtil.isReadable(source)) {
            return new Result<>(1, false,
                    ResUtils.getStringId("m4399_ope_upd_error_file_access"));
        }

        // The output sits beside the patch with ".patch" removed, e.g. "/d/game.apk.patch" becomes
        // "/d/game.apk"; any old file there is deleted first.
        destPath = patch.replace(".patch", "");
        FileUtil.deleteFile(destPath);
        if (!FileUtil.createFile(destPath)) {
            return new Result<>(1, false,
                    ResUtils.getStringId("m4399_ope_upd_error_merge_io"));
        }
        FileUtil.makeWorldReadable(destPath);

        UpgradeManager.log.verbose("patchPath: {0}, sourcePath: {1}, destPath: {2}",
                patch, source, destPath);
        // The native merge signals success only with 0; any other value becomes result code 2.
        return applyPatch(patch, source, destPath) == 0 ? Result.SUCCESS :
                new Result<>(2, false,
                        ResUtils.getStringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    @Override
    protected void onPreExecute() {
        if (null != listener) {
            listener.onProgress(4);
        }
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        if (null != listener) {
            if (result.isSuccess()) {
                listener.onProgress(5);
                // When the installer launches, the task ends without onFinished; only a failed
                // launch reports code 3.
                if (!AppUtils.installApk(new File(destPath))) {
                    listener.onFinished(3,
                            ResUtils.getString2(ResUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")),
                            null);
                }
            } else {
                listener.onFinished(result.getCode(), result.getMessage(), null);

                // destPath is still null when an input was unreadable, since that check returns
                // before it is set.
                if (null != destPath) {
                    FileUtil.deleteFile(destPath);
                }
            }
        } else {
            UpgradeManager.log.verbose("Patch merge finished, bug progress listener is null");
        }
    }

    @Keep
    native public static int applyPatch(String patchPath, String sourcePath, String destPath);
}
