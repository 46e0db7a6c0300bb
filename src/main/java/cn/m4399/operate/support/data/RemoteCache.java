/*
 * Serves a cached value through a callback and asks fetchRemote for a new one only when the value
 * is null or older than the max age; a remote reply with data replaces the value and restarts its
 * age.
 */
package cn.m4399.operate.support.data;

import androidx.annotation.Nullable;

import cn.m4399.operate.support.JsonMap;

/**
 * Cache value fetched from remote service on expired.
 */
public abstract class RemoteCache<T> extends TimedCache<T> {
    public RemoteCache(long maxAgeMillis) {
        super(maxAgeMillis);
    }

    /**
     * Get cached data, or fetch from remote.
     */
    public void get(final JsonMap<String, Object> params, final ResultCallback<T> callback) {
        if (isExpired()) {
            fetchRemote(params, new ResultCallback<T>() {
                @Override
                public void onResult(int resultCode, @Nullable String message, @Nullable T data) {
                    if (data != null) {
                        value = data;
                        timestamp = System.currentTimeMillis();
                        callback.onResult(resultCode, message, value);
                    } else {
                        // No data: the old value, possibly null, is passed on with the remote
                        // result code and message, and the timestamp stays, so the next get
                        // fetches again.
                        callback.onResult(resultCode, message, value);
                    }
                }
            });
        } else {
            // A fresh value answers at once, on the caller's thread.
            callback.onResult(200, "ok", value);
        }
    }

    /**
     * Get cached data, or fetch from remote.
     */
    public void get(ResultCallback<T> callback) {
        get(new JsonMap<String, Object>(), callback);
    }

    /**
     * Fetch the data from remote.
     */
    protected abstract void fetchRemote(JsonMap<String, Object> params,
                                        ResultCallback<T> callback);
}
