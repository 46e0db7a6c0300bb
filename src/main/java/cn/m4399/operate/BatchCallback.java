/*
 * Counts down a fixed number of results, then reports one outcome through OperateCallback: code 0
 * with "success" if none failed, otherwise code 3 with the last failure message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Result;

// 实现多个请求的回调
abstract class BatchCallback implements OperateCallback {
    int pending;
    int failCount;
    String lastError;

    public BatchCallback(int count) {
        pending = count;
    }

    public void onResult(Result<?> result) {
        pending--;
        if (!result.isSuccess()) {
            failCount++;
            lastError = result.getMessage();
        }

        if (pending == 0) {
            if (failCount == 0) {
                onResult(0, "success");
            } else {
                onResult(3, lastError);
            }
        }
    }
}
