/*
 * Single-method callback that receives a typed Result.
 */
package cn.m4399.operate.support;

public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
