/*
 * Wraps an AsyncLoader so that overlapping load() calls start at most one load at a time. Each
 * finished result goes to a dispatcher that subclasses supply through createDelegate().
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncLoader2<T> {
    protected final Activity activity;
    private final AsyncLoader<T> loader;
    private final ChainDispatcher<T> resultHolder;
    private final AtomicBoolean loading;

    public AsyncLoader2(@NonNull Activity activity, @NonNull AsyncLoader<T> loader) {
        this.activity = activity;
        this.loader = loader;
        // createDelegate() runs inside this constructor, before any subclass field initializers,
        // so overrides must not depend on subclass fields.
        this.resultHolder = createDelegate();
        this.loading = new AtomicBoolean(false);
    }

    @NonNull
    protected abstract ChainDispatcher<T> createDelegate();

    public void load() {
        // Only the caller that flips the flag from false to true starts a load; other callers
        // return silently. The flag is cleared only after restart() has received the result, so a
        // load() made during restart() is ignored.
        if (loading.compareAndSet(false, true)) {
            loader.load(new ResultCallback<T>() {
                @Override
                public void onResult(Result<T> result) {
                    resultHolder.restart(result);
                    loading.set(false);
                }
            });
        }
    }
}
