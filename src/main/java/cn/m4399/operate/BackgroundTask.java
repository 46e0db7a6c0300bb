/*
 * Runs doInBackground on the thread that calls runWithCallback and reports to a ProgressCallback.
 * onStart, onSuccess and onError are posted to the main looper in that order, so onStart always
 * comes first among them. Progress is passed on at once on the working thread, so it can arrive
 * before the posted onStart has run.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A task run on a TaskExecutor's pool thread. Start, success and error reach the callback on the
 * main thread; progress is passed on as the task reports it.
 */
public abstract class BackgroundTask<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Only hands this task and its callback to the executor; the work itself is in
     * runWithCallback.
     */
    public void execute(@NonNull TaskExecutor executor, @NonNull ProgressCallback<T> callback) {
        executor.execute(this, callback);
    }

    void runWithCallback(@NonNull final ProgressCallback<T> callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        // Catching Throwable sends runtime exceptions and errors to onError instead of letting
        // them escape the working thread.
        try {
            final T value = doInBackground(new ProgressListener() {
                @Override
                public void onStart() {
                }

                // Not posted, so the callback must cope with progress arriving off the main
                // thread; the listener's onStart and onFinish are dropped.
                @Override
                public void onProgress(float progress) {
                    callback.onProgress(progress);
                }

                @Override
                public void onFinish(boolean success, @Nullable String message) {
                }
            });
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(value);
                }
            });
        } catch (final Throwable e) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }

    @NonNull
    protected abstract T doInBackground(@NonNull ProgressListener listener);
}
