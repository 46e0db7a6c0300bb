package cn.m4399.operate;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultHandler;
import cn.m4399.operate.support.data.StatusCallback;

public class CallbackAdapters {
    /**
     * Only the code and message reach the callback, always with null data, whatever T is.
     */
    public static <T> ResultHandler<T> adaptCallback(final StatusCallback<Void> callback) {
        return new ResultHandler<T>() {
            @Override
            public void onResult(Result<T> result) {
                callback.onResult(result.getCode(), result.getMessage(), null);
            }
        };
    }
}
