/*
 * A task that can be shown, shown with a result callback, or cancelled.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ResultCallback;

public interface CancellableTask {
    void showWithCallback(ResultCallback<Void> callback);

    void show();

    void cancel();
}
