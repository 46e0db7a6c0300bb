/*
 * Loads data through AsyncLoader2 with a two-handler dispatcher. A network-error dialog handler,
 * whose retry calls load() again, is added ahead of an adapter that forwards each result to the
 * caller's callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.NetworkErrorDialogHandler;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

// 重写了请求的回调
public class FaceDetectTask<T> extends AsyncLoader2<T> {

    private final ResultCallback<T> callback;

    public FaceDetectTask(@NonNull Activity activity, @NonNull AsyncLoader<T> loader,
                          @NonNull ResultCallback<T> callback) {
        super(activity, loader);
        this.callback = callback;
    }

    @NonNull
    @Override
    protected ChainDispatcher<T> createDelegate() {
        // The preset handler is added first, so it receives each result before the callback
        // adapter.
        return new ChainDispatcher.DispatcherBuilder<T>()
                .addHandler(createPresetHandler())
                .addHandler(createCallbackHandler())
                .build();
    }

    @NonNull
    protected ResultHandler<T> createCallbackHandler() {
        return new CallbackAdapter<>(new ResultListener<T>() {
            @Override
            public void onResult(@NonNull Result<T> result) {
                callback.onResult(result);
            }
        });
    }

    // 处理一些默认错误，比如说网络错误
    @NonNull
    protected ResultHandler<T> createPresetHandler() {
        return new NetworkErrorDialogHandler<>(activity, new OnRetryListener() {
            @Override
            public void onRetry() {
                // Retrying reruns the same task, reusing its loader and callback.
                load();
            }
        });
    }
}
