package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Result;

/**
 * Convert a result callback to a result handler.
 *
 * @param <T> The type of the data that will be returned, or null
 */
public class CallbackAdapter<T> implements ResultHandler<T> {
    private final ResultListener<T> delegate;

    public CallbackAdapter(@NonNull ResultListener<T> callback) {
        this.delegate = callback;
    }

    @Override
    public void handle(@NonNull Result<T> result, @NonNull ResultCallback3<T> next) {
        delegate.onResult(result);
    }
}
