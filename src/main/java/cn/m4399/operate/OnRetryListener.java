package cn.m4399.operate;

/**
 * Called when the user asks to try a failed operation again.
 */
public interface OnRetryListener {
    void onRetry();
}
