package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Result;

/**
 * Single-method result callback; implementations may rely on result being non-null.
 */
public interface ResultCallback3<T> {

    /**
     * Called with the result of a task.
     *
     * @param result The result of a task.
     */
    void onResult(@NonNull Result<T> result);
}
