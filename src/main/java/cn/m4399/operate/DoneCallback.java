/*
 * Single-method callback signalling that some operation has finished, carrying no result.
 */
package cn.m4399.operate;

public interface DoneCallback {
    void onDone();
}
