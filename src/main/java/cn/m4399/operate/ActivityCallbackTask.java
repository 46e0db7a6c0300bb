/*
 * Wraps an AsyncLoader so that each result passes through a chain of three handlers before it
 * reaches the caller's ResultCallback. The chain holds a network-error dialog handler, then a
 * failure dialog handler, then an adapter that forwards the result. Both dialog handlers get a
 * retry listener that calls load() again, which runs the whole task and the chain once more.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.FailureDialogHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.NetworkErrorDialogHandler;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

/**
 * Result callback with some GUI errors handled.
 */
public class ActivityCallbackTask<T> extends AsyncLoader2<T> {

    private final ResultCallback<T> callback;

    public ActivityCallbackTask(@NonNull Activity activity, @NonNull AsyncLoader<T> loader,
                                @NonNull ResultCallback<T> callback) {
        super(activity, loader);
        this.callback = callback;
    }

    @Override
    @NonNull
    protected ChainDispatcher<T> createDelegate() {
        // Order of addHandler calls sets the chain order: the network-error dialog comes first,
        // the failure dialog second, and the forwarder to the caller's callback last.
        return new ChainDispatcher.DispatcherBuilder<T>()
                .addHandler(createRetryHandler())
                .addHandler(createCloseHandler())
                .addHandler(createResultHandler())
                .build();
    }

    @NonNull
    protected ResultHandler<T> createResultHandler() {
        return new CallbackAdapter<>(new ResultListener<T>() {
            @Override
            public void onResult(@NonNull Result<T> result) {
                callback.onResult(result);
            }
        });
    }

    @NonNull
    protected ResultHandler<T> createCloseHandler() {
        return new FailureDialogHandler<T>(activity, new OnRetryListener() {
            @Override
            public void onRetry() {
                // Retrying reruns this task's load(), so the new result goes through the same
                // handler chain.
                load();
            }
        });
    }

    @NonNull
    protected ResultHandler<T> createRetryHandler() {
        return new NetworkErrorDialogHandler<T>(activity, new OnRetryListener() {
            @Override
            public void onRetry() {
                // Same retry as the failure dialog: the task loads again from the start.
                load();
            }
        });
    }
}
