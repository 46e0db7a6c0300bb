package cn.m4399.operate;

/**
 * Progress of a long task (upgrade check, download, merge and install): onStart, then onProgress
 * with the task's figures (e.g. bytes done and total), then onFinished with a code, a message and
 * the result. Override only what you need.
 */
public abstract class ActionCallback<T> {
    public void onStart() {
    }

    public void onProgress(long... progress) {
    }

    public void onFinished(int code, String message, T data) {
    }
}
