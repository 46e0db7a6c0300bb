package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * Progress of one media task (clip, transcode): start, fraction done (0..1), and the end with its
 * outcome.
 */
public interface ProgressListener {
    void onStart();

    void onProgress(float progress);

    void onFinish(boolean success, @Nullable String message);
}
