package cn.m4399.operate.support.data;

import androidx.annotation.Nullable;

/**
 * Callback to receive operation result with a data.
 */
public interface ResultCallback<T> {
    /**
     * Called after operation with a data and state.
     */
    void onResult(int resultCode, @Nullable String message, @Nullable T data);
}
