/*
 * Entry points for video work. openVideoEdit starts OperateActivity hosting VideoEditFragment and
 * passes it the input and output paths. transcodeVideo clips a time range with VideoEditor and
 * reports only success or failure.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class VideoActions {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void openVideoEdit(@NonNull Activity host, @NonNull String input,
                              @NonNull String output) {
        AbsActivity.newBuilder(host, OperateActivity.class)
                .setTheme(SdkCore.getOptions().fullScreen ?
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                        android.R.style.Theme_Black_NoTitleBar)
                .setFragment(VideoEditFragment.class)
                .putString("input", input)
                .putString("output", output)
                .start();
    }

    public static void transcodeVideo(@NonNull String input, long start, long end,
                               @NonNull String output,
                               @Nullable final ResultCallback<Void> callback) {
        final VideoEditor editor = new VideoEditor();
        editor.fastClip(input, start, end, output, new ProgressListener() {
            // Start and progress events are ignored; only the finish is reported.
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onFinish(boolean success, @Nullable String output) {
                // The editor is released on every finish, before the optional callback runs; the
                // output path given to onFinish is not passed on.
                editor.release();
                if (callback != null) {
                    callback.onResult(success ? Result.SUCCESS : Result.FAILURE);
                }
            }
        });

    }
}
