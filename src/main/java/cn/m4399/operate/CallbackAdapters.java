package cn.m4399.operate;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

public class CallbackAdapters {
    /**
     * Only the code and message reach the callback, always with null data, whatever T is.
     */
    public static <T> ResultCallback<T> adaptCallback(final cn.m4399.operate.support.data.ResultCallback<Void> callback) {
        return new ResultCallback<T>() {
            @Override
            public void onResult(Result<T> result) {
                callback.onResult(result.getCode(), result.getMessage(), null);
            }
        };
    }
}
