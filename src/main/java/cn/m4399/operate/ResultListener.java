/*
 * Callback receiving a non-null Result of type T.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Result;

public interface ResultListener<T> {
    void onResult(@NonNull final Result<T> result);
}
