/*
 * Runs background tasks on a fixed pool of worker threads and hands each task its progress
 * callback; once the pool is shut down, new tasks are dropped without notice.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 基于固定线程池的异步任务执行器。
 */
public class TaskExecutor {
    private final ExecutorService executor;

    public TaskExecutor(int workThreads) {
        // Executors.newFixedThreadPool throws IllegalArgumentException when workThreads is zero or
        // less.
        executor = Executors.newFixedThreadPool(workThreads);
    }

    public void shutdown() {
        // Tasks already submitted still run; only tasks submitted after this call are refused.
        executor.shutdown();
    }

    public <T> void execute(@NonNull final BackgroundTask<T> task, @NonNull final ProgressCallback<T> callback) {
        if (!executor.isShutdown()) {
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The task runs on a pool thread, not on the thread that called execute.
                        task.runWithCallback(callback);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // Shut down concurrently; the task is dropped.
            }
        }
    }
}
