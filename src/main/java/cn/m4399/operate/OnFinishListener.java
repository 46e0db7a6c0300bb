/*
 * Callback interface with one no-argument method, onFinish2.
 */
package cn.m4399.operate;

public interface OnFinishListener {
    public void onFinish2();
}
