/*
 * Callback contract whose one method hands an OperateCallback over when something completes.
 */
package cn.m4399.operate;

public interface CompleteCallback {
	void onComplete(OperateCallback callback);
}
