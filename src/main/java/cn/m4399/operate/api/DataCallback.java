package cn.m4399.operate.api;

import androidx.annotation.Nullable;

import cn.m4399.operate.support.data.ResultCallback;

/**
 * The interface of the API call result.
 *
 * @param <Data> The result of the API call.
 */
public interface DataCallback<Data> extends ResultCallback<Data> {

    /**
     * Deliver the result of the API call through this callback.
     *
     * @param code The state code of the call.
     * @param msg  The message, may be null.
     * @param data The result of the call, may be null.
     */
    @Override
    void onResult(int code, @Nullable String msg, @Nullable Data data);
}
