/*
 * Callback base whose hooks do nothing, so subclasses override only what they need.
 */
package cn.m4399.operate.support;

public class DefaultCallback<R> {
    public void onResult(Result<R> result) {}

    public void onProgress(long... progress) {}

    public void onComplete() {}
}
