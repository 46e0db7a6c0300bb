package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResultCallback;

/**
 * An asynchronous source of one result, loaded again on each call.
 */
public interface AsyncLoader<T> {
    void load(@NonNull ResultCallback<T> callback);
}
