/*
 * Two static factory methods wrap the same activity, inner AsyncLoader and result callback in one
 * of two AsyncLoader2 implementations, FaceDetectTask or ActivityCallbackTask. Callers choose the
 * implementation by the method they call and depend only on the AsyncLoader2 type.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResultCallback;

/**
 * 异步加载器创建工厂
 */
public class LoaderFactory {

    /**
     * 创建由 FaceDetectTask 实现的加载器
     *
     * @param <T> 异步操作返回的数据类型
     */
    @NonNull
    public static <T> AsyncLoader2<T> createLoader(@NonNull final Activity context,
                                                   @NonNull AsyncLoader<T> innerCallable,
                                                   @NonNull final ResultCallback<T> outerCallback) {
        // A new task is created on every call; nothing is cached or shared between loaders.
        return new FaceDetectTask<>(context, innerCallable, outerCallback);
    }

    /**
     * 创建由 ActivityCallbackTask 实现的加载器
     *
     * @param <T> 异步操作返回的数据类型
     */
    @NonNull
    public static <T> AsyncLoader2<T> createAltLoader(@NonNull Activity context,
                                                      @NonNull AsyncLoader<T> innerCallable,
                                                      @NonNull ResultCallback<T> outerCallback) {
        return new ActivityCallbackTask<>(context, innerCallable, outerCallback);
    }
}
